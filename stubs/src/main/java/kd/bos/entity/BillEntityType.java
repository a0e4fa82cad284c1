/*
 * Stand-in for the host platform: the type of an entity with a bill status field.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    /** The name of the status property, or null. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
