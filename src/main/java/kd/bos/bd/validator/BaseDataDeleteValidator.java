/*
 * Checks whether base data rows may be deleted, based on the org passed in the option named
 * createOrg. When the entity takes part in control, no org is given and the strict delete org
 * check is on, every row fails at once. Otherwise a row fails when its create org differs from the
 * given org. For a controlled entity, rows with one of four assignment strategies are gathered and
 * then checked for custom records and for assignments.
 */
package kd.bos.bd.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Class BaseDataDeleteValidator 基础资料删除操作校验
 *
 */
public class BaseDataDeleteValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDeleteValidator.class);

    private static final String ORG_ENTITY = "bos_org";
    private static final String SYS_TYPE_U = "bos-bd-business";

    public void validate() {
        // A null or empty option leaves the org null, so the create org comparison is skipped for
        // all rows.
        String useOrgIdStr = this.getOption().getVariableValue("createOrg", null);
        Long useOrgId = null;
        if (StringUtils.isNotEmpty(useOrgIdStr)) {
            useOrgId = Long.valueOf(useOrgIdStr);
        }
        // Boolean.TRUE.equals treats a null answer from the control check as not controlled.
        boolean isCtrlType = Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(this.entityKey));
        // 未传创建组织且开启组织强校验，需要整体校验，为空返回
        if (null == useOrgId && isCtrlType && BaseDataCommon.isCheckDelOpOrg()) {
            String msg = ResManager.getKDString("BaseDataDeleteValidator_3", SYS_TYPE_U);
            Arrays.stream(dataEntities).forEach(e -> {
                addErrorMessage(e, msg);
            });
            return;
        }
        // The org row is used only for its name in the error message; when none is found, the name
        // is empty.
        DynamicObject view = BusinessDataServiceHelper
                .loadSingleFromCache(ORG_ENTITY, new QFilter[]{new QFilter("id", "=", useOrgId)});
        Map<Long, ExtendedDataEntity> needJudgeAssignedMap = new HashMap<>(16);
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            // The row may be reloaded so that createorg and ctrlstrategy can be read.
            DynamicObject baseData = getDynamicObject(dynamicObject, useOrgId, isCtrlType);
            DynamicObject createOrg;
            // 使用组织不为空，且组织不为基础资料的创建组织
            if (null != useOrgId && (createOrg = baseData.getDynamicObject("createorg")) != null
                    && !Objects.equals(createOrg.getPkValue(), useOrgId)) {
                String msgName = "";
                if (view != null) {
                    msgName = view.getString("name");
                }
                addErrorMessage(dynamicObject, String.format(ResManager.loadKDString(
                        "组织“%s”不是基础数据的创建组织，不允许删除。", "BaseDataDeleteValidator_0", SYS_TYPE_U), msgName));
            } else if (isCtrlType) {
                // 参与控制，判断是否可删除
                String ctrlStrategy = baseData.getString("ctrlstrategy");
                // Strategies "1" and "3" count as one assignment kind and "2" and "4" as the
                // other; any other strategy value skips the assignment checks.
                boolean isCuAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
                boolean isFreeAssign = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
                if (isFreeAssign || isCuAssign) {
                    // 只有分配型策略的数据才加入
                    needJudgeAssignedMap.put((Long) dynamicObject.getBillPkId(), dynamicObject);
                }
            }
        }
        // 管控过或则分配过的数据需要判断是否已分配
        if (isCtrlType && !needJudgeAssignedMap.isEmpty()) {
            validateAssign(needJudgeAssignedMap);
        }
    }

    /**
     * Reloads the record with only createorg and ctrlstrategy, and only when a field the current
     * check needs is missing from the entity type; otherwise the given object is returned as is.
     */
    private DynamicObject getDynamicObject(ExtendedDataEntity entity, Long orgId, boolean isCtrlType) {
        DynamicObject baseData = entity.getDataEntity();
        DataEntityPropertyCollection properties = baseData.getDataEntityType().getProperties();
        boolean needOrgProp = null != orgId && null == properties.get("createorg");
        boolean needStrategyProp = isCtrlType && null == properties.get("ctrlstrategy");
        // 缺少所需字段时才重新加载
        if (needOrgProp || needStrategyProp) {
            return BusinessDataServiceHelper.loadSingle(baseData.getPkValue(), this.entityKey, "createorg, ctrlstrategy");
        } else {
            return baseData;
        }
    }

    /**
     * Flagged rows are removed from the passed map, so a row with a custom record is not checked
     * again for assignments and gets only one message.
     */
    private void validateAssign(Map<Long, ExtendedDataEntity> needJudgeAssignedMap) {
        // 校验个性化记录
        Set<Long> customDataIds =
                new BaseDataCustomService(this.entityKey).selectCustomDataIds(this.entityKey, needJudgeAssignedMap.keySet());
        for (Long dataId : customDataIds) {
            ExtendedDataEntity customData = needJudgeAssignedMap.remove(dataId);
            if (!Objects.isNull(customData)) {
                addErrorMessage(customData, ResManager.loadKDString("当前数据存在个性化数据，不允许删除。",
                        "BaseDataDeleteValidator_1", SYS_TYPE_U));
            }
        }

        // 剔除掉已添加的个性化记录，下面需校验已分配情况
        if (needJudgeAssignedMap.isEmpty()) {
            return;
        }
        Set<Long> assignedDataIds = Collections.emptySet();
        // If the assignment lookup throws, every row still waiting in the map gets an error, so
        // unknown assignment state blocks deletion.
        try {
            BaseDataAssignService service = new BaseDataAssignService(this.entityKey);
            assignedDataIds = service.getAllAssignDataIds(needJudgeAssignedMap.keySet());
        } catch (Exception e) {
            // 获取分配情况异常时记录日志，并阻止删除
            LOGGER.error("获取已分配情况异常。", e);
            String msg = ResManager.loadKDString("获取数据分配情况失败，不允许删除。",
                    "BaseDataDeleteValidator_4", SYS_TYPE_U);
            needJudgeAssignedMap.values().forEach(data -> addErrorMessage(data, msg));
            return;
        }
        // Returned ids that are not in the map are ignored through the null check.
        for (Long dataId : assignedDataIds) {
            ExtendedDataEntity dataEntity = needJudgeAssignedMap.remove(dataId);
            if (!Objects.isNull(dataEntity)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("数据已被分配，不允许删除。",
                        "BaseDataDeleteValidator_2", SYS_TYPE_U));
            }
        }
    }

}
