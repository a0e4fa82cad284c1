/*
 * Stand-in for the host platform: the operation that switches a form between view and edit.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
