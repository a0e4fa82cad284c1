/*
 * Stand-in for the host platform: the permission host's call of the IDataRuleStrictCtrlExt
 * providers before it applies data rules to an entity. Strict control applies unless a registered
 * extension answers false for the entity; with no extension it always applies.
 */
package kd.bos.permission.api.ext;

import java.util.ServiceLoader;

public final class DataRuleStrictCtrlExtHelper {

    private DataRuleStrictCtrlExtHelper() {
    }

    public static boolean needStrictCtrl(String entityNum) {
        for (IDataRuleStrictCtrlExt ext : ServiceLoader.load(IDataRuleStrictCtrlExt.class)) {
            if (!ext.needStrictCtrl(entityNum)) {
                return false;
            }
        }
        return true;
    }
}
