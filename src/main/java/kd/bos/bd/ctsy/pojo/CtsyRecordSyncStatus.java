/*
 * The states of a cross-tenant sync record, each with the code stored in its syncstatus field:
 * sent and waiting for the child tenant's answer, applied there, or failed.
 */
package kd.bos.bd.ctsy.pojo;

/**
 * 跨租户同步记录的同步状态
 */
public enum CtsyRecordSyncStatus {

    SYNCHRONIZED("0"), SUCCESS("1"), FAIL("2");

    private final String status;

    CtsyRecordSyncStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
