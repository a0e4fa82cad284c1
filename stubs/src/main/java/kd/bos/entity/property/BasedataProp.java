/*
 * Stand-in for the host platform: a reference to a record of another entity. The column holds the
 * referenced record's id; the value is the referenced record as a DynamicObject.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final String orgProp;

    public BasedataProp(String name, String alias, String baseEntityId, String orgProp) {
        super(name, alias, "basedata");
        this.baseEntityId = baseEntityId;
        this.orgProp = orgProp;
    }

    /** The referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The organization property that limits which records may be referenced. */
    public String getOrgProp() {
        return orgProp;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
