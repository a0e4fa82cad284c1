/*
 * Stand-in for the host platform: a field holding one plain value in its own column.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {

    public FieldProp(String name, String alias, String kind) {
        super(name, alias, kind);
    }
}
