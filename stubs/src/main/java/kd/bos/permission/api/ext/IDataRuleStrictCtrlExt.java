/*
 * Stand-in for the host platform: the permission host's extension point that tells whether data
 * rules are applied strictly to an entity. Implementations are registered as java.util.ServiceLoader
 * providers (META-INF/services/kd.bos.permission.api.ext.IDataRuleStrictCtrlExt) and called through
 * DataRuleStrictCtrlExtHelper.
 */
package kd.bos.permission.api.ext;

public interface IDataRuleStrictCtrlExt {

    boolean needStrictCtrl(String entityNum);
}
