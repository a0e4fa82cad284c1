/*
 * Stand-in for the host platform: an operation on a form of an entity. invokeOperation is the form
 * host's part: it hands the operation and its result to every registered IFormLifecycleFacade
 * (java.util.ServiceLoader) and stops when one answers FacadeResult.STOP or marks the result
 * failed; otherwise the operation runs on its records through OperationServiceHelper (an operation
 * without records, and the subclasses such as view or refresh, which work on the form alone, have
 * nothing to run and succeed).
 */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormOperate {

    private String entityId;
    private String operateKey;
    private IFormView view;
    private DynamicObject[] dataEntities;

    /** The form host sets what the operation works on. */
    public FormOperate setContext(String entityId, String operateKey, IFormView view, DynamicObject... dataEntities) {
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.view = view;
        this.dataEntities = dataEntities;
        return this;
    }

    public String getEntityId() {
        return entityId;
    }

    public IFormView getView() {
        return view;
    }

    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        Map<String, Object> params = new HashMap<>(2);
        params.put("formOperate", this);
        params.put("operationResult", result);
        for (IFormLifecycleFacade facade : ServiceLoader.load(IFormLifecycleFacade.class)) {
            FacadeResult answer = facade.beforeInvokeOperation(params);
            if (answer.getCode() == FacadeResult.STOP || !result.isSuccess()) {
                result.setSuccess(false);
                if (result.getMessage() == null) {
                    result.setMessage(answer.getMessage());
                }
                return result;
            }
        }
        if (dataEntities == null || dataEntities.length == 0 || getClass() != FormOperate.class) {
            return result;
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, dataEntities, OperateOption.create());
    }
}
