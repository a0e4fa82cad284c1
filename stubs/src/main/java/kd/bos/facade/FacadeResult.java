/*
 * Stand-in for the host platform: what a form lifecycle facade answers. Code 3 lets the operation
 * go on; code 6 (STOP) ends it before it runs.
 */
package kd.bos.facade;

public class FacadeResult {

    public static final int STOP = 6;

    private boolean success;
    private int code;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
