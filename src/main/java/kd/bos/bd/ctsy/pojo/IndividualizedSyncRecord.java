/*
 * Carries one individualization sync record received on a child tenant: the sync row's id and
 * uid, the entity and app, the use organization, the target tenant number and the ids of the data
 * found on this tenant for the record's data numbers. Filled field by field from the saved row.
 */
package kd.bos.bd.ctsy.pojo;

import java.util.Set;

public class IndividualizedSyncRecord {

    /**
     * 同步表ID
     **/
    private Long id;

    /**
     * 同步表的唯一标识
     **/
    private String uid;

    /**
     * 同步单据
     **/
    private String entityId;

    /**
     * 使用组织ID
     **/
    private Long useOrgId;

    /**
     * 应用标识
     **/
    private String appId;

    /**
     * 目标租户编码
     */
    private String tenantNumber;

    /**
     * 同步的数据ID
     **/
    private Set<Long> dataIds;

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(Long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(Set<Long> dataIds) {
        this.dataIds = dataIds;
    }
}
