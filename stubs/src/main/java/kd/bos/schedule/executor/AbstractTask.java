/*
 * Stand-in for the host platform: a task that the scheduler runs in-process. What a task reports
 * (progress, custom data) is printed to standard output.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        System.out.println("progress " + percent + "% " + desc
                + (customData == null || customData.isEmpty() ? "" : " " + JSON.toJSONString(customData)));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        System.out.println("notification " + JSON.toJSONString(customData));
    }
}
