/*
 * Stand-in for the host platform: the form operation that opens a record for viewing.
 */
package kd.bos.form.operate;

public class View extends FormOperate {
}
