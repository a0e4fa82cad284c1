/*
 * Stand-in for the host platform: which orgs each record has been assigned to (data id to org
 * ids), or an error text.
 */
package kd.bos.entity.basedata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorMsg;
    private final Map<Long, List<Long>> data;

    public AssignQueryResponse(boolean success, String errorMsg, Map<Long, List<Long>> data) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
