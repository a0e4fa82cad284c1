/*
 * Stand-in for the host platform: an open form of an entity (its list page, where a plug-in works
 * on the selected records), opened from an app. The notifications it shows are printed, as the
 * user would see them, and kept in order.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView implements IFormView {

    private final String entityId;
    private final FormShowParameter formShowParameter;
    private final List<String> notifications = new ArrayList<>();

    public FormView(String entityId, String appId) {
        this.entityId = entityId;
        this.formShowParameter = new FormShowParameter(appId);
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    public List<String> getNotifications() {
        return notifications;
    }

    private void show(String kind, String message) {
        notifications.add(message);
        System.out.println(kind + " notification: " + message);
    }
}
