/*
 * Stand-in for the host platform: queries of field paths of an entity. query returns plain rows
 * whose properties are the selected paths (row.getLong("org.id")), queryDataSet the same as a
 * DataSet.
 */
package kd.bos.servicehelper;

import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Forwards to EntityStore, with top -1 when no limit is given. algoKey is ignored, queryOne asks
 * for one row and gives null when there is none, and exists by key filters on the field id.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return EntityStore.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entity, fields, filters, orderBy, top);
    }

    /** The stand-in keeps no history: the data as it is now. */
    public static DynamicObjectCollection queryByDate(String entity, String fields, QFilter[] filters, Date date) {
        return query(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = EntityStore.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.queryDataSet(entity, fields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryDataSet(entity, fields, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return EntityStore.exists(entity, filters);
    }

    public static boolean exists(String entity, Object pk) {
        return EntityStore.exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryPrimaryKeys(entity, filters, orderBy, top);
    }
}
