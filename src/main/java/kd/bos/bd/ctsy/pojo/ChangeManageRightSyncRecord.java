/*
 * Carries one change-manage-right sync request: the sync row's id and uid, the entity and app, the
 * source and target organizations, the data ids and the target tenant number. Every field is fixed
 * by the constructor except the id, which alone has a setter.
 */
package kd.bos.bd.ctsy.pojo;

import java.util.Set;

public class ChangeManageRightSyncRecord {

    /**
     * 同步表ID
     **/
    private Long id;

    /**
     * 同步表的主键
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
     * 目标使用组织ID
     */
    private Long targetOrgId;

    /**
     * 应用标识
     **/
    private String appId;

    /**
     * 同步的数据ID
     **/
    private Set<Long> dataIds;

    /**
     * 目标租户编码
     */
    private String tenantNumber;

    /**
     * The assignOrgId argument is stored as the use organization, and the dataIds set is kept by
     * reference, so later changes to the caller's set show through getDataIds.
     */
    public ChangeManageRightSyncRecord( Long id,String uid, String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Long targetOrgId, String tenantNumber ){
        this.id = id;
        this.uid = uid;
        this.entityId = entityId;
        this.useOrgId = assignOrgId;
        this.appId = appId;
        this.dataIds = dataIds;
        this.targetOrgId = targetOrgId;
        this.tenantNumber = tenantNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public String getAppId() {
        return appId;
    }

    public Set<Long> getDataIds() {
        return dataIds;
    }

    public Long getTargetOrgId() {
        return targetOrgId;
    }

    public String getTenantNumber() {
        return tenantNumber;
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
}
