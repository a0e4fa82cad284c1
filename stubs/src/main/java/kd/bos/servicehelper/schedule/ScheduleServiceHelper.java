/*
 * Stand-in for the host platform: the scheduler. dispatch runs a job's task class (an
 * AbstractTask) in-process on a scheduler thread, as the job's user, with the job's parameters,
 * and returns the id of that run; queryTask answers its state. Each end is printed.
 */
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

public final class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final ExecutorService SCHEDULER = ThreadPools.newExecutorService("schedule", 2);

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo job) {
        TaskInfo task = new TaskInfo(UUID.randomUUID().toString(), job.getName());
        TASKS.put(task.getId(), task);
        RequestContext context = RequestContext.get().copy();
        context.setCurrUserId(job.getRunByUserId());
        SCHEDULER.execute(() -> {
            RequestContext.set(context);
            task.setStatus("RUNNING", null);
            try {
                AbstractTask runner = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                runner.execute(context, job.getParams());
                task.setStatus("COMPLETED", null);
            } catch (Throwable e) {
                task.setStatus("FAILED", e.toString());
            }
            System.out.println("job " + job.getName() + " (" + job.getTaskClassname() + ", app " + job.getAppId()
                    + "), task " + task.getId() + ": " + task.getStatus()
                    + (task.getMessage() == null ? "" : " " + task.getMessage()));
        });
        return task.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
