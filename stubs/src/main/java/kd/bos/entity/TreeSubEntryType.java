/*
 * Stand-in for the host platform: the type of a sub-entry whose rows form a tree through their
 * property "pid" (the parent row's id).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TreeSubEntryType extends SubEntryType {

    public TreeSubEntryType(String name) {
        super(name);
    }

    /** The property holding a row's parent row id ("pid"), or null. */
    public IDataEntityProperty getPidProperty() {
        return getProperty("pid");
    }
}
