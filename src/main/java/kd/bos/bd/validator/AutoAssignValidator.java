/*
 * Checks whether base data may be assigned to organizations, in two ways. For auto-assign plans,
 * it loads the plans, their detail rows, the filter condition texts and each detail's use
 * organizations under the entity's control view. It then multiplies the matching data count by the
 * target organization count and stops at the first detail that reaches the old-model limit. For
 * manual assignment, it checks the user's assign permission and queries the selected records. It
 * rejects records with a zero master id or an assignment back to the assigning org, and for tree
 * entities hands off to the tree validator. Only a missing control view throws; every other
 * outcome is returned as a boolean or a BaseDataResponse.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AutoAssignValidator extends AutoAssignService {

    /**
     * Resource group passed to every ResManager.loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    // 老模型自动分配的最大数据量
    private static final int ASSIGN_MAX_NUM_OLD_MODEL = 20000000;

    /**
     * 判断是否存在超过最大分配数的分配方案
     *
     * @param entityId         基础资料entityId
     * @param autoAssignPlanId 自动分配方案
     *
     * @return 是否超量
     */
    public boolean isAssignDataBeyondMaxNum(String entityId, Long autoAssignPlanId) {
        // Wraps the single id in a one-element list so both overloads share the batch logic.
        List<Long> autoAssignPlanIds = new ArrayList<>(1);
        autoAssignPlanIds.add(autoAssignPlanId);
        return isAssignDataBeyondMaxNum(entityId, autoAssignPlanIds);
    }

    /**
     * 判断是否存在超过最大分配数的分配方案
     *
     * @param entityId          基础资料entityId
     * @param autoAssignPlanIds 自动分配方案id集合
     *
     * @return 是否超量
     */
    public boolean isAssignDataBeyondMaxNum(String entityId, List<Long> autoAssignPlanIds) {
        // The control view id is needed to resolve each detail's use organizations, so without it
        // the check cannot run and throws instead of returning false.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略控制视图为空。",
                    "AutoAssignValidator_1", SYSTEM_TYPE, new Object[0]));
        }
        DynamicObjectCollection autoAssignPlans = getAutoAssignPlan(entityId, autoAssignPlanIds);
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = getPlanDetailMap(autoAssignPlanIds);
        List<Long> filterConditionIds = getFilterConditionIds(autoAssignPlans, planDetailMap);
        Map<Long, String> filterConditionMap = getFilterConditionMap(filterConditionIds);
        // This view id is passed to the lookup below, which maps each plan detail entry id to its
        // use organization ids.
        Long viewId = ctrlView.getLong("id");
        // planDetailId -> 使用组织id集合
        Map<Long, List<Long>> planDetailIdUseOrgIdMap = getPlanDetailIdUseOrgIdMap(viewId, autoAssignPlans);
        // 计算每个分配方案涉及的数据量
        for (DynamicObject autoAssignPlan : autoAssignPlans) {
            // Details are keyed by the plan's planDetail value rather than the plan id, and a plan
            // with no details adds nothing to the count.
            List<AutoAssignPlanDetail> planDetails = planDetailMap.get(autoAssignPlan.getLong("planDetail"));
            if (CollectionUtils.isEmpty(planDetails)) {
                continue;
            }
            // The plan's control strategy is read once and used when matching data for every
            // detail of that plan.
            String ctrlStrategy = autoAssignPlan.getString("ctrlstrategy");
            for (AutoAssignPlanDetail planDetail : planDetails) {
                long planDetailId = planDetail.getEntryId();
                long filterConditionId = planDetail.getFilterConditionId();
                long assignOrgId = planDetail.getAssignOrgId();
                // If no text was loaded for the condition id, the map lookup yields null and that
                // null is passed on as the filter.
                String filterCondition = filterConditionMap.get(filterConditionId);
                List<Long> baseDataIdsMatch = getBaseDataMatch(entityId, assignOrgId, filterCondition, ctrlStrategy);
                List<Long> useOrgIds = planDetailIdUseOrgIdMap.get(planDetailId);
                // Returns on the first detail over the limit, so later details and plans are not
                // queried; false means every detail was checked.
                if (isBeyondMaxNum(entityId, baseDataIdsMatch, useOrgIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 自动分配数据量校验：老模型限制2000w,新模型不限制。符合条件的数据条数 * 选择的业务单元个数， 不能超限
     */
    private boolean isBeyondMaxNum(String entityId, List<Long> baseDataIdsMatch, List<Long> useOrgIds) {
        // With no matching data or no target orgs, nothing would be assigned, so this is never
        // over the limit.
        if (CollectionUtils.isEmpty(baseDataIdsMatch) || CollectionUtils.isEmpty(useOrgIds)) {
            return false;
        }
        // Casting to long before multiplying keeps large sizes from overflowing int; e.g. 5000
        // matches × 4000 orgs = 20,000,000, which equals the limit and is not beyond it because
        // the test is >.
        long currentNum = (long) baseDataIdsMatch.size() * useOrgIds.size();
        // New-model entities have no limit, so the computed product is ignored for them.
        if (BaseDataCommonService.isNewModel(entityId)) {
            return false;
        }
        return currentNum > ASSIGN_MAX_NUM_OLD_MODEL;
    }

    /**
     * 超量提示信息
     *
     * @return String
     */
    public static String getErrorMsgOfBeyondMaxAssignNum() {
        // The limit constant is formatted into the localized message, so the text always shows the
        // same number the check uses.
        return String.format(ResManager.loadKDString("执行失败。分配的数据量大于%s，请升级管控策略新模型，"
                + "以便继续使用系统。", "AutoAssignValidator_0", SYSTEM_TYPE, new Object[0]), ASSIGN_MAX_NUM_OLD_MODEL);
    }

    /**
     * 基础资料分配校验
     *
     * @param entityId    基础资料entityId
     * @param assignOrgId 请求分配的组织
     * @param appId       应用id
     * @param dataIds     选择中的基础资料id集合
     * @param orgIds      选择中的组织id集合
     *
     * @return 校验结果
     */
    public BaseDataResponse validateAssignData(String entityId, Long assignOrgId, String appId, Set<Long> dataIds,
                                               Set<Long> orgIds) {

        // 1.维度分配权限校验
        if (!assignPermValidate(entityId, appId, assignOrgId)) {
            // The form's localized caption names the entity in the no-permission message.
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            String errorMsg = String.format(
                    ResManager.loadKDString("您没有“%1$s”的“分配”操作的功能权限。", "BaseDataAssignValidator_0", SYSTEM_TYPE,
                            new Object[0]), caption);
            return new BaseDataResponse(false, errorMsg);
        }

        // The master id column differs per entity, so its name is resolved here, appended to the
        // query, and read back by the same name in batchForeachValidate.
        String masterIdFiledName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        String selectProperties;
        // 2.树形基础资料额外查询isLeaf和longnumber
        if (BaseDataCommonService.isTreeType(entityId)) {
            selectProperties = "id,number,createorg.id,status,ctrlstrategy,isLeaf,longnumber," + masterIdFiledName;
        } else {
            selectProperties = "id,number,createorg.id,status,ctrlstrategy," + masterIdFiledName;
        }

        // Only the selected ids are loaded; an id with no row produces nothing and raises no error
        // in the batch check.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, selectProperties, filters);

        // 3.数据是否存在拦截：1）异常数据 2）分配到自己
        BaseDataResponse response = batchForeachValidate(assignOrgId, masterIdFiledName, orgIds, collection);
        // A blocking error returns at once, so the tree check runs only when every loaded record
        // passed.
        if (!response.isSuccess()) {
            return response;
        }

        // 4.非树形数据不做分组的父节点校验
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return new BaseDataResponse(true, "");
        }

        // 5.分组上下级校验
        TreeBaseDataAssignPreValidator treeValidator = new TreeBaseDataAssignPreValidator(entityId, assignOrgId);
        // The tree validator receives all selected ids, including any the query did not return.
        return treeValidator.treeValidate(new ArrayList<>(dataIds));
    }

    /**
     * 基础资料分配权限校验
     *
     * @param entityId 基础资料标识
     * @param appId    应用id
     * @param orgId    分配组织
     *
     * @return true 有分配权限，false 无分配权限
     */
    private boolean assignPermValidate(String entityId, String appId, Long orgId) {
        // Checks the current request's user against the assigning org, app and entity; only a
        // result of 1 counts as granted.
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        return 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entityId,
                "80513208000000ac");
    }

    /**
     * 分配的基础资料数据预校验
     *
     * @param assignOrgId       请求分配的组织
     * @param masterIdFiledName 分配实体masterId字段
     * @param orgIds            选择中的组织id集合
     * @param collection        基础资料数据集合
     */
    private BaseDataResponse batchForeachValidate(Long assignOrgId, String masterIdFiledName, Set<Long> orgIds,
                                                  DynamicObjectCollection collection) {
        // 错误（阻塞性）
        Map<Long, Map<Long, String>> result = new HashMap<>(collection.size());
        // Collects errors as data id → (org id → message); any entry makes the whole batch fail.
        for (DynamicObject obj : collection) {
            Long dataId = obj.getLong("id");
            long masterId = obj.getLong(masterIdFiledName);
            String number = obj.getString("number");
            // masterId 为0的性质为异常数据
            if (masterId == 0L) {
                // A zero master id marks every selected org as failing for that record.
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMsg.put(orgId, ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。",
                        "BaseDataAssignValidator_7", SYSTEM_TYPE, new Object[0])));
                // putIfAbsent keeps the first error per record, so a zero-master-id record does
                // not also receive the self-assignment message.
                result.putIfAbsent(dataId, errorMsg);
            }
            // This fires only when exactly one org is selected and it is the assigning org; an
            // assigning org among several selected orgs passes this check.
            if (orgIds.size() == 1 && assignOrgId.equals(orgIds.toArray()[0])) {
                Map<Long, String> errorMsg = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMsg.put(orgId, String
                        .format(ResManager.loadKDString("%s：分配组织不能将数据分配给自己。", "BaseDataAssignValidator_13", SYSTEM_TYPE,
                                new Object[0]), number)));
                result.putIfAbsent(dataId, errorMsg);
            }
        }

        // On failure the message is empty and the details travel in the attached result map.
        if (!CollectionUtils.isEmpty(result)) {
            BaseDataResponse response = new BaseDataResponse(false, "");
            response.setResult(result);
            return response;
        }
        return new BaseDataResponse(true, "");
    }

}
