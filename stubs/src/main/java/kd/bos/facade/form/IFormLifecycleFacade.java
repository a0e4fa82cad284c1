/*
 * Stand-in for the host platform: a hook that the form host calls before each form operation runs.
 * Implementations are registered as java.util.ServiceLoader providers
 * (META-INF/services/kd.bos.facade.form.IFormLifecycleFacade); see FormOperate.invokeOperation.
 * The parameters hold "formOperate" (the FormOperate) and "operationResult" (its OperationResult).
 */
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {

    FacadeResult beforeInvokeOperation(Map<String, Object> params);
}
