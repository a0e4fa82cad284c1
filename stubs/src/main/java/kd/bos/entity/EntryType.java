/*
 * Stand-in for the host platform: the type of an entry. Its rows live in their own table, keyed
 * by the entry's primary key column (fentryid, or fdetailid for a sub-entry) and pointing to the
 * parent row through the parent's primary key column; fseq keeps their order.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    private String parentColumn;

    public EntryType(String name) {
        super(name);
    }

    /** The column that holds the parent row's primary key (by default the parent's own key column). */
    public String getParentColumn() {
        return parentColumn != null ? parentColumn : getParent().getPkColumn();
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
