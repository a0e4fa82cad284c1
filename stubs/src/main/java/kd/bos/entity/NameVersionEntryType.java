/*
 * Stand-in for the host platform: the type of the entry holding the versions of a name.
 */
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {

    public NameVersionEntryType(String name) {
        super(name);
    }
}
