/*
 * Progress of a solidify restore (BaseDataRelBitRestoreService), kept as JSON in the shared cache
 * while the restore runs: how many organizations there are, how many have been written, and
 * whether it failed with which message.
 */
package kd.bos.bd.pojo;

/**
 * 固化还原进度信息
 */
public class SolidifyProgressInfo {

    /**
     * 组织总数
     */
    private int total;

    /**
     * 已完成组织数
     */
    private int current;

    private boolean success = true;

    private String message;

    public SolidifyProgressInfo() {
    }

    public SolidifyProgressInfo(int total) {
        this.total = total;
    }

    public void incr(int count) {
        current += count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
