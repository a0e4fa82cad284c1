/*
 * Stand-in for the host platform: the metadata service. getAppNumberByEntityNumbers answers the
 * app of each entity from its metadata; an entity without metadata is left out.
 */
package kd.bos.service.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

public interface MetadataService {

    default Map<String, String> getAppNumberByEntityNumbers(List<String> entityNumbers) {
        Map<String, String> apps = new HashMap<>(entityNumbers.size());
        for (String entity : entityNumbers) {
            try {
                String app = EntityMetadataCache.getBizAppNumber(entity);
                if (app != null) {
                    apps.put(entity, app);
                }
            } catch (KDBizException e) {
                // no metadata: no app
            }
        }
        return apps;
    }
}
