/*
 * Reads auto-assign plans (bd_autoassign) for the checks made on them: the enabled plans of an
 * entity, their detail rows (assigning org and filter condition), the filter condition texts the
 * details name (t_bd_autoassignfilter), the orgs each detail assigns to and the records an
 * assigning org would assign under a detail. A detail assigns to its use org, and with containssub
 * also to the orgs below it in the entity's control view; only control units are kept, as only
 * they take assignments, and never the assigning org itself. The records are those of the plan's
 * control strategy that are enabled, that the assigning org may use, that it created when the
 * strategy is free ("2"), and that meet the filter condition, an expression over the entity's
 * fields.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 自动分配方案服务
 */
public class AutoAssignService {

    private static final String PLAN_ENTITY = "bd_autoassign";

    /**
     * 查询基础资料已启用的自动分配方案；planDetail为方案明细的归属键，即方案ID
     *
     * @param entityId          基础资料标识
     * @param autoAssignPlanIds 方案ID
     * @return 方案：id, planDetail, ctrlstrategy
     */
    protected DynamicObjectCollection getAutoAssignPlan(String entityId, List<Long> autoAssignPlanIds) {
        QFilter[] filters = {new QFilter("id", "in", autoAssignPlanIds), new QFilter("basedata", "=", entityId),
                new QFilter("enable", "=", Boolean.TRUE)};
        return QueryServiceHelper.query(PLAN_ENTITY, "id, id as planDetail, ctrlstrategy", filters);
    }

    /**
     * 方案ID -> 方案明细
     */
    protected Map<Long, List<AutoAssignPlanDetail>> getPlanDetailMap(List<Long> autoAssignPlanIds) {
        QFilter[] filters = {new QFilter("id", "in", autoAssignPlanIds), new QFilter("entryentity.id", ">", 0L)};
        String fields = "id, entryentity.id, entryentity.assignorg, entryentity.filtercondition";
        Map<Long, List<AutoAssignPlanDetail>> planDetailMap = new HashMap<>(autoAssignPlanIds.size());
        for (DynamicObject row : QueryServiceHelper.query(PLAN_ENTITY, fields, filters)) {
            planDetailMap.computeIfAbsent(row.getLong("id"), k -> new ArrayList<>(4)).add(new AutoAssignPlanDetail(
                    row.getLong("entryentity.id"), row.getLong("entryentity.assignorg"), row.getLong("entryentity.filtercondition")));
        }
        return planDetailMap;
    }

    /**
     * 方案明细引用的过滤条件ID（去重，不含0）
     */
    protected List<Long> getFilterConditionIds(DynamicObjectCollection autoAssignPlans, Map<Long, List<AutoAssignPlanDetail>> planDetailMap) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject plan : autoAssignPlans) {
            for (AutoAssignPlanDetail detail : planDetailMap.getOrDefault(plan.getLong("planDetail"), Collections.emptyList())) {
                if (detail.getFilterConditionId() != 0L) {
                    ids.add(detail.getFilterConditionId());
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 过滤条件ID -> 过滤条件
     */
    protected Map<Long, String> getFilterConditionMap(List<Long> filterConditionIds) {
        Map<Long, String> filterConditionMap = new HashMap<>(filterConditionIds.size());
        if (filterConditionIds.isEmpty()) {
            return filterConditionMap;
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fid, ffilter from t_bd_autoassignfilter where ").appendIn("fid", filterConditionIds.toArray());
        return DB.query(DBRoute.base, builder, rs -> {
            while (rs.next()) {
                filterConditionMap.put(rs.getLong("fid"), rs.getString("ffilter"));
            }
            return filterConditionMap;
        });
    }

    /**
     * 方案明细分录ID -> 分配到的管控单元（不含分配组织）
     *
     * @param viewId          基础资料的管控视图
     * @param autoAssignPlans 方案
     */
    protected Map<Long, List<Long>> getPlanDetailIdUseOrgIdMap(Long viewId, DynamicObjectCollection autoAssignPlans) {
        List<Long> planIds = new ArrayList<>(autoAssignPlans.size());
        autoAssignPlans.forEach(plan -> planIds.add(plan.getLong("id")));
        QFilter[] filters = {new QFilter("id", "in", planIds), new QFilter("entryentity.id", ">", 0L)};
        String fields = "entryentity.id, entryentity.assignorg, entryentity.useorg, entryentity.containssub";
        Map<Long, List<Long>> useOrgMap = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(PLAN_ENTITY, fields, filters)) {
            List<Long> orgIds = Collections.singletonList(row.getLong("entryentity.useorg"));
            if (row.getBoolean("entryentity.containssub")) {
                orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, true, true);
            }
            // 只有管控单元才能分配
            QFilter[] orgFilters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", Boolean.TRUE),
                    new QFilter("org.id", "in", orgIds)};
            List<Long> ctrlUnitIds = new ArrayList<>(orgIds.size());
            QueryServiceHelper.query("bos_org_structure", "org.id", orgFilters).forEach(r -> ctrlUnitIds.add(r.getLong("org.id")));
            // 分配组织不分配给自己
            ctrlUnitIds.remove(Long.valueOf(row.getLong("entryentity.assignorg")));
            useOrgMap.put(row.getLong("entryentity.id"), ctrlUnitIds);
        }
        return useOrgMap;
    }

    /**
     * 分配组织按方案明细会分配的基础资料
     *
     * @param entityId        基础资料标识
     * @param assignOrgId     分配组织
     * @param filterCondition 过滤条件，为空时不过滤
     * @param ctrlStrategy    方案的控制策略
     * @return 数据ID
     */
    protected List<Long> getBaseDataMatch(String entityId, long assignOrgId, String filterCondition, String ctrlStrategy) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("ctrlstrategy", "=", ctrlStrategy));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId));
        // 自由分配的数据只能由创建组织分配
        if ("2".equals(ctrlStrategy)) {
            filters.add(new QFilter("createorg", "=", assignOrgId));
        }
        if (StringUtils.isNotBlank(filterCondition)) {
            filters.add(QFilter.of(filterCondition));
        }
        List<Long> dataIds = new ArrayList<>(16);
        QueryServiceHelper.query(entityId, "id", filters.toArray(new QFilter[0])).forEach(r -> dataIds.add(r.getLong("id")));
        return dataIds;
    }
}
