/*
 * Stand-in for the host platform: the record cache of an entity type. The stand-in reads records
 * from the database every time (see BusinessDataServiceHelper), so there is nothing to remove.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        // no cache: nothing of this type is held
    }
}
