/*
 * Stand-in for the host platform: the form operation that reloads the form.
 */
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
}
