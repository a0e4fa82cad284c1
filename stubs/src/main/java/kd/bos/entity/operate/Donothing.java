/*
 * Stand-in for the host platform: an operation that runs no server action.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
