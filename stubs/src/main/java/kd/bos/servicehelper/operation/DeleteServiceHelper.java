/*
 * Stand-in for the host platform: deletes records with their entries (no operation, no
 * validation), returning how many there were.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return EntityStore.delete((DynamicObjectType) type, pks);
    }

    public static int delete(String entity, QFilter[] filters) {
        return EntityStore.delete(EntityMetadataCache.getDataEntityType(entity),
                EntityStore.queryPrimaryKeys(entity, filters, null, -1).toArray());
    }
}
