/*
 * Stand-in for the host platform: the entry holding the versions of a name.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class NameVersionEntryProp extends EntryProp {

    public NameVersionEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
