/*
 * Stand-in for the host platform: the form operation that opens a record for editing.
 */
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
