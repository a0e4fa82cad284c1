/*
 * Stand-in for the host platform: the object-relational mapper over the entity metadata (see
 * EntityStore for the work).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(getDataEntityType(entity));
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters) {
        return EntityStore.queryDataSet(entity, fields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(entity, fields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(entity, fields, filters, orderBy, top);
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters, null, -1);
    }

    public DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return EntityStore.exists(entity, filters);
    }
}
