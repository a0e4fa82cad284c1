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
}
