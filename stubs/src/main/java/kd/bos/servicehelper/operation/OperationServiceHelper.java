/*
 * Stand-in for the host platform: runs an entity operation on records. The module runs "save",
 * which writes the records through SaveServiceHelper and reports their primary keys; a failure,
 * or any other operation, gives a failed result with its message.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " of " + entityNumber + " is not available");
            return result;
        }
        try {
            for (Object saved : SaveServiceHelper.save(dataEntities)) {
                result.getSuccessPkIds().add(((DynamicObject) saved).getPkValue());
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
