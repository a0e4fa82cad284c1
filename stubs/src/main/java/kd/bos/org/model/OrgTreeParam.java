/*
 * Stand-in for the host platform: what org tree to build: the view (by id or number), the node,
 * the orgs to show (all when none are given), whether disabled or frozen orgs are shown, and the
 * build type.
 */
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {

    private Long orgViewId;
    private String orgViewNumber;
    private Long id;
    private List<Long> orgRangeList;
    private boolean includeDisable;
    private boolean includeFreeze;
    private OrgTreeBuildType treeBuildType;

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public OrgTreeBuildType getTreeBuildType() {
        return treeBuildType;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}
