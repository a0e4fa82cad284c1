/*
 * Stand-in for the host platform: which app parameters to read. App and org select them; the view
 * type and account book are taken and select nothing here.
 */
package kd.bos.entity.param;

public class AppParam {

    private String appId;
    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setViewType(String viewType) {
        // the stand-in's parameters have no view type
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setActBookId(Long actBookId) {
        // the stand-in's parameters have no account book
    }
}
