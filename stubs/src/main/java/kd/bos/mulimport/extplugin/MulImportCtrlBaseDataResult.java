/*
 * Stand-in for the host platform: what the import's control check of base data answers: the
 * records that may be saved and, for the rest, their error messages.
 */
package kd.bos.mulimport.extplugin;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MulImportCtrlBaseDataResult {

    private DynamicObject[] rightDynamicObjectArr;
    private Map<DynamicObject, String> errorMessage2DynamicObjectMap = Collections.emptyMap();

    public MulImportCtrlBaseDataResult(DynamicObject[] dataObjArr) {
        this.rightDynamicObjectArr = dataObjArr;
    }

    public DynamicObject[] getRightDynamicObjectArr() {
        return rightDynamicObjectArr;
    }

    public void setRightDynamicObjectArr(DynamicObject[] rightDynamicObjectArr) {
        this.rightDynamicObjectArr = rightDynamicObjectArr;
    }

    public Map<DynamicObject, String> getErrorMessage2DynamicObjectMap() {
        return errorMessage2DynamicObjectMap;
    }

    public void setErrorMessage2DynamicObjectMap(Map<DynamicObject, String> errorMessage2DynamicObjectMap) {
        this.errorMessage2DynamicObjectMap = errorMessage2DynamicObjectMap;
    }
}
