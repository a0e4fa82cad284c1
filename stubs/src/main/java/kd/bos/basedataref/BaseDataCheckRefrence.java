/*
 * Stand-in for the host platform: finds which records of a base-data entity other data refers
 * to. Every reference field (main table or entry) of every entity in the metadata that points at
 * the entity is looked up by SQL. Rows of the entity itself whose key is among the checked keys
 * do not count (a record's own master id, a child deleted with its parent). Entities in the
 * ignore list are skipped unless they are also in the check list.
 */
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Host;

public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private final Set<String> checkRefEntityIds = new HashSet<>();

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public Set<String> getCheckRefEntityIds() {
        return checkRefEntityIds;
    }

    /** The referenced keys among pks, each with the first reference found. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        if (pks.length == 0) {
            return result;
        }
        Map<String, Object> keys = new HashMap<>(pks.length);
        Arrays.stream(pks).forEach(pk -> keys.put(String.valueOf(pk), pk));
        for (String file : Host.resources("metadata", ".json")) {
            String entity = file.substring(0, file.length() - ".json".length());
            if (ignoreRefEntityIds.contains(entity) && !checkRefEntityIds.contains(entity)) {
                continue;
            }
            MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
            for (EntityType t : main.getAllEntities().values()) {
                if (t.isDbIgnore()) {
                    continue;
                }
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p.isDbIgnore() || !(p instanceof BasedataProp)
                            || !type.getName().equals(((BasedataProp) p).getBaseEntityId())) {
                        continue;
                    }
                    boolean self = t == main && entity.equals(type.getName());
                    SqlBuilder sql = new SqlBuilder().append("select " + t.getPkColumn() + ", " + p.getAlias() + " from "
                            + t.getAlias() + " where ").appendIn(p.getAlias(), Arrays.asList(pks));
                    DB.query(DBRoute.of(main.getDBRouteKey()), sql, rs -> {
                        while (rs.next()) {
                            Object pk = keys.get(rs.getString(2));
                            if (!(self && keys.containsKey(rs.getString(1)))) {
                                result.putIfAbsent(pk, new BaseDataCheckRefrenceResult(entity, rs.getObject(1)));
                            }
                        }
                        return null;
                    });
                }
            }
        }
        return result;
    }
}
