/*
 * Stand-in for the host platform: the list operation that exports the list by a template.
 */
package kd.bos.form.operate.listop;

import kd.bos.form.operate.FormOperate;

public class ExportList_expt extends FormOperate {
}
