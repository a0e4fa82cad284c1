/*
 * Stand-in for the host platform: reads ids from the host's id sequence for records that are not
 * saved yet, so that their keys (and those of their entry rows) are known before the save.
 */
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;

public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    /** Gives every record and entry row without a primary key a new one. */
    public void autoSetPrimaryKey(DynamicObject[] objs, MainEntityType type) {
        for (DynamicObject obj : objs) {
            setPrimaryKey(obj);
        }
    }

    private static void setPrimaryKey(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        Object pk = obj.getPkValue();
        if (type.getPrimaryKey() != null && (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0)) {
            obj.set(type.getPrimaryKey().getName(), DB.genGlobalLongId());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                obj.getDynamicObjectCollection(p.getName()).forEach(SequenceReader::setPrimaryKey);
            }
        }
    }
}
