/*
 * Stand-in for the host platform: follows a dispatched task in the background for the user and
 * tells them (prints) how it ended, under the job form's caption.
 */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {

    private final RequestContext requestContext;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext requestContext, JobFormInfo jobFormInfo, String taskId) {
        this.requestContext = requestContext;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        try {
            task.awaitEnd();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        System.out.println("to user " + requestContext.getCurrUserId() + ", " + jobFormInfo.getCaption() + ": "
                + task.getJobName() + " " + task.getStatus() + (task.getMessage() == null ? "" : " " + task.getMessage()));
    }
}
