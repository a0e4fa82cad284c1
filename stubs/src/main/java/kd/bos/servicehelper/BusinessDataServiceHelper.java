/*
 * Stand-in for the host platform: whole records of an entity, with entries and referenced
 * records. The stand-in has no record cache: the ...FromCache forms read the database, so they
 * always see the latest data. Selected fields are not needed: records are read whole.
 */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Passes each call to EntityStore: loadSingle by key goes to loadExisting, loadSingleFromCache by
 * key goes to loadSingle, and the map forms key the loaded records through loadMap. loadSingle by
 * filter takes the first record found, or null when none matches.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(pks, type);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return EntityStore.load(entity, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.load(entity, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return EntityStore.loadExisting(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return EntityStore.loadExisting(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] objs = EntityStore.load(entity, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return EntityStore.loadMap(EntityStore.load(entity, filters, null));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        return EntityStore.loadMap(EntityStore.load(entity, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return EntityStore.loadMap(EntityStore.load(pks, EntityMetadataCache.getDataEntityType(entity)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return EntityStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return EntityStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingle(entity, filters);
    }
}
