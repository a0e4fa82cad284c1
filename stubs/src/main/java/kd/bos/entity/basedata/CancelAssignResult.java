/*
 * Stand-in for the host platform: the outcome of cancelling one record's assignment to some orgs.
 */
package kd.bos.entity.basedata;

import java.io.Serializable;
import java.util.List;

public class CancelAssignResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dataId;
    private List<Long> orgIds;
    private boolean success;
    private String errorMsg;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
