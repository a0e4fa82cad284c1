/*
 * Decides, record by record, which free-strategy base data may be assigned from assignOrgId to the
 * target orgs. It records the reason for each rejected id in a map that getUnEnableAssignFail
 * exposes, rather than failing the whole response. The superclass calls the overridden hooks,
 * which fill that map as rows are loaded and checked.
 */
package kd.bos.bd.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 自由分配基础资料分配 Validator
 */
public class FreeStrategyAssignValidator extends BaseDataAssignValidator {
    /**
     * 不可分配的处理结果
     */
    private Map<Long, String> unableAssign = new HashMap<>(16);

    public FreeStrategyAssignValidator(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        super(entityId, assignOrgId, appId, dataIds, orgIds);
    }

    @Override
    String businessTreeTypeValidate(BaseDataResponse response) {
        // A tree entity marks the response failed, and the superclass check still runs afterwards.
        if (BaseDataCommonService.isTreeType(entityId)) {
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("该接口只能处理非树形基础资料的分配。", "FreeStrategyAssignValidator_0", "bos-bd-business"));
        }
        return super.businessTreeTypeValidate(response);
    }

    @Override
    DynamicObjectCollection dataExistValidate(String selectProperties, BaseDataResponse response, Collection<Long> validateDataIds) {
        // The base data filter for assignOrgId means only rows that the assigning org can use are
        // returned.
        QFilter[] filters = {new QFilter("id", "in", validateDataIds), BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectProperties, filters);
        if (doc.size() == validateDataIds.size()) {
            return doc;
        }
        // Missing ids are recorded instead of failing the response. For example, ids {1,2,3} with
        // rows {1,3} records the message against 2.
        Set<Long> copy = new HashSet<>(validateDataIds);
        doc.forEach(v -> copy.remove(v.getLong("id")));
        String msg = ResManager.loadKDString("分配组织没有数据的使用权限。", "FreeStrategyAssignValidator_1", "bos-bd-business");
        copy.forEach(v -> {
            final String s = unableAssign.put(v, msg);
        });
        return doc;
    }

    @Override
    void batchForeachValidate(DynamicObjectCollection doc, BaseDataResponse response) {
        // A single target that is the assigning org itself rejects every row, and none of the
        // other rules run.
        if (orgIds.size() == 1 && assignOrgId.equals(orgIds.iterator().next())) {
            for (DynamicObject obj : doc) {
                Long dataId = obj.getLong("id");
                unableAssign.put(dataId, ResManager.loadKDString("分配组织不能将数据分配给自己。", "FreeStrategyAssignValidator_2", "bos-bd-business"));
            }
            return;
        }
        // Rules apply in order, and continue keeps only the first failing reason for each row.
        for (DynamicObject obj : doc) {
            Long dataId = obj.getLong("id");
            long masterId = obj.getLong(masterIdProName);
            if (masterId == 0L) {
                unableAssign.put(dataId, ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。", "FreeStrategyAssignValidator_3", "bos-bd-business"));
                continue;
            }
            if (!"2".equals(obj.getString("ctrlstrategy"))) {
                unableAssign.put(dataId, ResManager.loadKDString("该接口只能分配“控制策略”为“自由分配”类型的数据。", "FreeStrategyAssignValidator_4", "bos-bd-business"));
                continue;
            }
            // A row whose id differs from its master id is an individualized copy.
            if (!dataId.equals(masterId)) {
                unableAssign.put(dataId, ResManager.loadKDString("个性化的“自由分配”类型数据不能分配。", "FreeStrategyAssignValidator_5", "bos-bd-business"));
                continue;
            }
            if (!assignOrgId.equals(obj.getLong("createOrg.id"))) {
                unableAssign.put(dataId, ResManager.loadKDString("当前执行分配的组织不是数据的创建组织，不能分配。", "FreeStrategyAssignValidator_7", "bos-bd-business"));
                continue;
            }
            if (!obj.getBoolean("enable")) {
                unableAssign.put(dataId, ResManager.loadKDString("数据未启用，请先启用再分配。", "FreeStrategyAssignValidator_8", "bos-bd-business"));
                continue;
            }
            // Unless isIgnoreStatus is set, the status under billStatusKey must equal "C".
            if (!isIgnoreStatus && !"C".equals(obj.getString(billStatusKey))) {
                unableAssign.put(dataId, ResManager.loadKDString("未审核的数据不能分配。", "FreeStrategyAssignValidator_6", "bos-bd-business"));
            }
        }
    }

    /**
     * Returns the live map that the hooks fill, so it is only complete after validation has run.
     */
    public Map<Long, String> getUnEnableAssignFail() {
        return unableAssign;
    }
}
