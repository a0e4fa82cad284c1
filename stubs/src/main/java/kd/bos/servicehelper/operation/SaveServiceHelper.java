/*
 * Stand-in for the host platform: saves records as they are (no operation, no validation). New
 * records get their ids from DB.genGlobalLongId().
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }
}
