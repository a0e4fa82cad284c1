/*
 * Hooks every form operation before it runs. Operations in a fixed release list always pass with
 * code 3. Any other operation on an entity for which CtsyDBUtils.ctsyBaseDataUseOnly is true gets
 * code 6 and a message telling the user to run it on the group tenant. When present, the
 * OperationResult is also marked failed and the view shows a tip.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.operate.listop.ExportDetails;
import kd.bos.form.operate.listop.ExportList;
import kd.bos.form.operate.listop.ExportList_expt;

/**
 * 操作切面
 */
public class CtsyFormOpControlFacadeImpl implements IFormLifecycleFacade {

    /**
     * Matched by exact runtime class, so a subclass of one of these operations is not released
     * automatically.
     */
    private static final Set<Class<?>> OP_RELEASE = new HashSet<>(16);

    static {
        OP_RELEASE.add(Refresh.class);
        OP_RELEASE.add(Modify.class);
        OP_RELEASE.add(View.class);
        OP_RELEASE.add(StatusConvert.class);
        OP_RELEASE.add(Donothing.class);
        // 导出类操作
        OP_RELEASE.add(ExportList_expt.class);
        OP_RELEASE.add(ExportList.class);
        OP_RELEASE.add(ExportDetails.class);
    }

    @Override
    public FacadeResult beforeInvokeOperation(Map<String, Object> params) {
        FacadeResult facadeResult = new FacadeResult();
        // success stays true even when the operation is blocked; blocking is signalled by code 6,
        // the message and the OperationResult instead.
        facadeResult.setSuccess(true);
        facadeResult.setCode(3);
        FormOperate operate = (FormOperate) params.get("formOperate");
        // A missing formOperate parameter is released unchanged rather than treated as an error.
        if (null == operate || OP_RELEASE.contains(operate.getClass())) {
            return facadeResult;
        }
        if (CtsyDBUtils.ctsyBaseDataUseOnly(operate.getEntityId())) {
            // 当前模型需要在主数据域管控，当前操作不支持，请到集团租户执行，此操作将被终止。
            facadeResult.setCode(6);
            String msg = ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
                    "CtsyFormOpControlFacadeImpl_0", "bos-bd-business");
            facadeResult.setMessage(msg);
            OperationResult result = (OperationResult) params.get("operationResult");
            if (null != result) {
                result.setSuccess(false);
                result.setMessage(msg);
            }
            IFormView view = operate.getView();
            if (null != view) {
                view.showTipNotification(msg);
            }
        }
        return facadeResult;
    }
}
