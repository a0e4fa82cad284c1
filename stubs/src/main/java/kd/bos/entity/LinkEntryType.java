/*
 * Stand-in for the host platform: the type of the entry that links a row to its source rows.
 */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
