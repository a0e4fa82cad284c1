/*
 * Stand-in for the host platform: one run of a job: its id, the job's name, and its state
 * (SCHEDULED, RUNNING, COMPLETED or FAILED with a message). Waiting threads are woken when it
 * ends.
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String jobName;
    private String status = "SCHEDULED";
    private String message;

    public TaskInfo(String id, String jobName) {
        this.id = id;
        this.jobName = jobName;
    }

    public String getId() {
        return id;
    }

    public String getJobName() {
        return jobName;
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized String getMessage() {
        return message;
    }

    public synchronized void setStatus(String status, String message) {
        this.status = status;
        this.message = message;
        notifyAll();
    }

    public synchronized boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }

    /** Waits until the task has ended. */
    public synchronized void awaitEnd() throws InterruptedException {
        while (!isTaskEnd()) {
            wait();
        }
    }
}
