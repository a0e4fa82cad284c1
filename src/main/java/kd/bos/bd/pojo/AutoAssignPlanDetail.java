/*
 * One detail row of an auto-assign plan: the org that assigns and the filter condition that picks
 * the records it assigns. The row's own entry id keys the use orgs the detail assigns to.
 */
package kd.bos.bd.pojo;

/**
 * 自动分配方案明细
 */
public class AutoAssignPlanDetail {

    /**
     * 明细分录ID
     */
    private final long entryId;

    /**
     * 分配组织ID
     */
    private final long assignOrgId;

    /**
     * 过滤条件ID，0表示不过滤
     */
    private final long filterConditionId;

    public AutoAssignPlanDetail(long entryId, long assignOrgId, long filterConditionId) {
        this.entryId = entryId;
        this.assignOrgId = assignOrgId;
        this.filterConditionId = filterConditionId;
    }

    public long getEntryId() {
        return entryId;
    }

    public long getAssignOrgId() {
        return assignOrgId;
    }

    public long getFilterConditionId() {
        return filterConditionId;
    }
}
