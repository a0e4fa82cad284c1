/*
 * Stand-in for the host platform: the view of an open form, as the module's code uses it.
 */
package kd.bos.form;

public interface IFormView {

    /** The number of the entity the form shows. */
    String getEntityId();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showErrorNotification(String message);

    /** The control of the form with that key, or null: a form has none unless its kind says so. */
    default Object getControl(String key) {
        return null;
    }
}
