/*
 * Stand-in for the host platform: the type of a base-data entity. The master-id type says where
 * a record's master id comes from (2: its own master id property).
 */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

    private int masteridType;

    public BasedataEntityType(String name) {
        super(name);
    }

    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }
}
