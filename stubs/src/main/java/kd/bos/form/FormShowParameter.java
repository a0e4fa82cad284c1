/*
 * Stand-in for the host platform: the parameters a form was opened with.
 */
package kd.bos.form;

public class FormShowParameter {

    private final String appId;

    public FormShowParameter(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
