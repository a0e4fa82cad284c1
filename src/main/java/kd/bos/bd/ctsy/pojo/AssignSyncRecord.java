/*
 * Carries one assign or cancel-assign sync request for one target tenant: the sync row's id and
 * uid, the entity and app, the operating organization, the data ids, the target organization ids
 * and the target tenant number. Every field is fixed by the constructor except the id, which is
 * filled in once the row is saved.
 */
package kd.bos.bd.ctsy.pojo;

import java.util.Set;

public class AssignSyncRecord {

    /**
     * 同步表ID
     **/
    private Long id;

    /**
     * 同步表的唯一标识
     **/
    private final String uid;

    /**
     * 同步单据
     **/
    private final String entityId;

    /**
     * 分配组织ID
     **/
    private final Long assignOrgId;

    /**
     * 应用标识
     **/
    private final String appId;

    /**
     * 同步的数据ID
     **/
    private final Set<Long> dataIds;

    /**
     * 分配的目标组织ID
     **/
    private final Set<Long> orgIds;

    /**
     * 目标租户编码
     */
    private final String tenantNumber;

    public AssignSyncRecord(Long id, String uid, String entityId, Long assignOrgId, String appId, Set<Long> dataIds,
                            Set<Long> orgIds, String tenantNumber) {
        this.id = id;
        this.uid = uid;
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
        this.dataIds = dataIds;
        this.orgIds = orgIds;
        this.tenantNumber = tenantNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public String getAppId() {
        return appId;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public String getTenantNumber() {
        return tenantNumber;
    }
}
