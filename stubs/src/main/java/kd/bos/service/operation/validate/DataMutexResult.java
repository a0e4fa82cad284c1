/*
 * Stand-in for the host platform: the outcome of asking the data mutex for one record, with the
 * reason when another operation holds it.
 */
package kd.bos.service.operation.validate;

public class DataMutexResult {

    private final String id;
    private final boolean success;
    private final String message;

    public DataMutexResult(String id, boolean success, String message) {
        this.id = id;
        this.success = success;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
