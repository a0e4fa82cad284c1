/*
 * Stand-in for the host platform: how a dispatched job shows to the user: its progress form's
 * caption, whether it may go to the background or be stopped, its parameters and the class that
 * handles a click on it.
 */
package kd.bos.schedule.form;

import java.util.Map;

import kd.bos.schedule.api.JobInfo;

public class JobFormInfo {

    private final JobInfo jobInfo;
    private String caption;
    private boolean canBackground;
    private boolean canStop;
    private Map<String, Object> params;
    private String clickClassName;

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }
}
