/*
 * Stand-in for the host platform: the tasks that the user's client shows, by task id, with the
 * form that shows each.
 */
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {

    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(JobFormInfo jobFormInfo, TaskInfo taskInfo, String parentPageId) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
    }
}
