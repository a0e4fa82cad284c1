/*
 * Runs the auto-assignment that an org change starts (BaseDataOrgChangeConsumer dispatches it per
 * app). The parameters carry, as JSON, the orgs that changed per view (task_view_org) and the
 * control view of each entity with auto-assign on (task_entity_view). For each entity it reads
 * the enabled auto-assign plans (bd_autoassign); a plan over the old model's limit is reported and
 * its entity skipped. For each plan detail it keeps, of the control units the detail assigns to,
 * the changed orgs of the entity's view, and has the detail's assigning org assign the records the
 * detail matches to them through AssignService, without the user's permission check and logged
 * as auto-assignment. Progress is pushed per entity and the merged outcome is sent at the end.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.AutoAssignService;
import kd.bos.bd.validator.AutoAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织变更自动分配任务.
 */
public class AutoAssignJobTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AutoAssignJobTask.class);

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private static final String K_VIEW_ORG = "task_view_org";

    private static final String K_ENTITY_VIEW = "task_entity_view";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        Map<Long, Set<Long>> viewOrgMap = new HashMap<>(16);
        Map<String, Long> entityViewMap = new HashMap<>(16);
        if (!StringUtils.isBlank(param.get(K_VIEW_ORG)) && !StringUtils.isBlank(param.get(K_ENTITY_VIEW))) {
            SerializationUtils.fromJsonString(param.get(K_VIEW_ORG).toString(), Map.class).forEach((view, orgs) -> {
                Set<Long> orgIds = viewOrgMap.computeIfAbsent(Long.valueOf(view.toString()), k -> new HashSet<>(16));
                ((Iterable<?>) orgs).forEach(org -> orgIds.add(Long.valueOf(org.toString())));
            });
            SerializationUtils.fromJsonString(param.get(K_ENTITY_VIEW).toString(), Map.class)
                    .forEach((entity, view) -> entityViewMap.put(entity.toString(), Long.valueOf(view.toString())));
        }

        BaseDataResponse response = new BaseDataResponse(true, "");
        String msg = ResManager.loadKDString("正在分配", "AutoAssignJobTask_0", SYSTEM_TYPE);
        int done = 0;
        for (Map.Entry<String, Long> entry : entityViewMap.entrySet()) {
            Set<Long> changedOrgIds = viewOrgMap.getOrDefault(entry.getValue(), Collections.emptySet());
            try {
                merge(response, new EntityAutoAssign(entry.getKey(), entry.getValue()).assign(changedOrgIds));
            } catch (Exception e) {
                // One entity's failure is reported, the others still run.
                LOGGER.error(String.format("实体%s的自动分配失败。", entry.getKey()), e);
                merge(response, new BaseDataResponse(false, ResManager.loadKDString("自动分配任务执行失败，请联系管理员。",
                        "AutoAssignJobTask_1", SYSTEM_TYPE)));
            }
            feedbackProgress(100 * ++done / entityViewMap.size(), msg, new HashMap<>(1));
        }
        notification(response);
    }

    /**
     * A failed response marks the whole outcome failed and adds its per-record results; a later
     * non-blank error message replaces an earlier one.
     */
    private static void merge(BaseDataResponse response, BaseDataResponse rsp) {
        if (rsp.isSuccess()) {
            return;
        }
        response.setSuccess(false);
        if (null != rsp.getResult()) {
            if (null == response.getResult()) {
                response.setResult(new HashMap<>(rsp.getResult()));
            } else {
                response.getResult().putAll(rsp.getResult());
            }
        }
        if (StringUtils.isNotBlank(rsp.getErrorMsg())) {
            response.setErrorMsg(rsp.getErrorMsg());
        }
    }

    /**
     * 通知.
     *
     * @param response 响应
     */
    private void notification(BaseDataResponse response) {
        Map<String, Object> result = new HashMap<>(16);
        result.put("response", SerializationUtils.toJsonString(response));
        feedbackCustomdata(result);
    }

    /**
     * 单个基础资料按方案自动分配给变更的组织
     */
    private static class EntityAutoAssign extends AutoAssignService {

        private final String entityId;

        private final Long viewId;

        EntityAutoAssign(String entityId, Long viewId) {
            this.entityId = entityId;
            this.viewId = viewId;
        }

        BaseDataResponse assign(Set<Long> changedOrgIds) {
            List<Long> planIds = new ArrayList<>(4);
            QFilter[] filters = {new QFilter("basedata", "=", entityId), new QFilter("enable", "=", Boolean.TRUE)};
            QueryServiceHelper.query("bd_autoassign", "id", filters).forEach(r -> planIds.add(r.getLong("id")));
            if (planIds.isEmpty() || changedOrgIds.isEmpty()) {
                return new BaseDataResponse(true, "");
            }
            if (new AutoAssignValidator().isAssignDataBeyondMaxNum(entityId, planIds)) {
                return new BaseDataResponse(false, AutoAssignValidator.getErrorMsgOfBeyondMaxAssignNum());
            }
            DynamicObjectCollection plans = getAutoAssignPlan(entityId, planIds);
            Map<Long, List<AutoAssignPlanDetail>> planDetailMap = getPlanDetailMap(planIds);
            Map<Long, String> filterConditionMap = getFilterConditionMap(getFilterConditionIds(plans, planDetailMap));
            Map<Long, List<Long>> useOrgMap = getPlanDetailIdUseOrgIdMap(viewId, plans);
            String appId = EntityMetadataCache.getBizAppNumber(entityId);
            BaseDataResponse response = new BaseDataResponse(true, "");
            for (DynamicObject plan : plans) {
                for (AutoAssignPlanDetail detail : planDetailMap.getOrDefault(plan.getLong("planDetail"), Collections.emptyList())) {
                    // 只分配给本次变更的组织
                    Set<Long> orgIds = new HashSet<>(useOrgMap.getOrDefault(detail.getEntryId(), Collections.emptyList()));
                    orgIds.retainAll(changedOrgIds);
                    if (orgIds.isEmpty()) {
                        continue;
                    }
                    Set<Long> dataIds = new HashSet<>(getBaseDataMatch(entityId, detail.getAssignOrgId(),
                            filterConditionMap.get(detail.getFilterConditionId()), plan.getString("ctrlstrategy")));
                    if (dataIds.isEmpty()) {
                        continue;
                    }
                    BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.AUTO_ASSIGN);
                    merge(response, new InternalAssignService(entityId).assign(detail.getAssignOrgId(), appId, dataIds, orgIds));
                }
            }
            return response;
        }
    }

    /**
     * 内部分配：不校验用户的分配权限
     */
    private static class InternalAssignService extends AssignService {

        InternalAssignService(String entityId) {
            super(entityId);
        }

        @Override
        protected BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
            return super.assign(assignOrgId, appId, dataIds, orgIds);
        }
    }
}
