/*
 * Processes one management-right transfer sync record inside a sub-tenant and reports the outcome
 * to the group tenant. It maps the record's data numbers to ids under the transferring org and its
 * target org number to an org id. It then runs the base-data transfer with permission checks
 * switched off. Every exit goes through markMasterTenantStatusAfterSync, which first handles the
 * local record (deleting its sync rows or saving a status) and then sends status, remark and
 * lazily built details to CtsyCommonService.markMainTenant.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 管理组织转让消费服务
 *
 */
public class CtsyChangeManageRightConsumerService {

    /**
     * Base-data entity whose records are transferred; used in the data query, the org base-data
     * filter and the transfer call.
     */
    private final String entityId;
    /**
     * Field read as the data number in both the query filter and the selected columns, so ids can
     * be matched back to the numbers in the sync record.
     */
    private final String numberField;

    public CtsyChangeManageRightConsumerService(String entityId) {
        this.entityId = entityId;
        // Entities that BaseDataCommonService reports as using another master id type keep the
        // number on the master, so it is read through masterid.number. A blank entityId always
        // falls back to number.
        this.numberField = StringUtils.isNotBlank(entityId) && BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number"
                                                                                            : "number";
    }

    /**
     * 转让管理组织
     *
     * @param syncRecord 管理组织转让同步记录
     */
    public void handleChangeManageRight(DynamicObject syncRecord) {
        // oporgid does two jobs: it limits which data is visible in getDataInfo, and it is the
        // source org handed to changeManageRight.
        Long useOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");
        Map<Long, String> dataIdNumMap = getDataInfo(syncRecord, useOrgId);
        // Only this failure passes false for deleteRecord, so the local record is kept and saved
        // with FAIL status instead of its sync rows being deleted.
        if (dataIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord, ResManager.loadKDString("租户中没有该数据。",
                                                                                "CtsyChangeManageRightConsumerService_0",
                                                                                "bos-bd-business", new Object[0]),
                                            CtsyRecordSyncStatus.FAIL, () -> null, false);
            return;
        }

        Map<Long, String> orgIdNumMap = getUseOrgInfo(syncRecord);
        // No org in bos_org matched the record's org numbers; this failure uses the default path,
        // which deletes the local sync rows.
        if (orgIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord, ResManager.loadKDString("租户中无待分配的目标组织。",
                                                                                "CtsyChangeManageRightConsumerService_1",
                                                                                "bos-bd-business", new Object[0]),
                                            CtsyRecordSyncStatus.FAIL, () -> null);
            return;
        }
        // A transfer needs exactly one target org. If two orgs match, the remark becomes
        // "targetOrgId size is error:2" via the non-success branch of markFailAfterChange.
        if (orgIdNumMap.size() > 1) {
            markFailAfterChange(syncRecord, new BaseDataResponse(false, "targetOrgId size is error:" + orgIdNumMap.size()),
                                dataIdNumMap, orgIdNumMap);
            return;
        }

        // The anonymous subclass ignores the caller's isValidatePerm flag and always validates
        // with false, so the true passed below has no effect on permission checks.
        ChangeManageRightService changeManageRightService = new ChangeManageRightService() {
            @Override
            protected BaseDataResponse getValidate(String entityId, Long useOrgId, String appId, Set<Long> dataIds,
                                                   Long targetOrgId, boolean isValidatePerm) {
                //转让时不校验权限
                return super.getValidate(entityId, useOrgId, appId, dataIds, targetOrgId, false);
            }
        };
        BaseDataResponse response = changeManageRightService.changeManageRight(entityId, useOrgId,
                                                                               syncRecord.getString("appid"),
                                                                               new HashSet<>(dataIdNumMap.keySet()),
                                                                               orgIdNumMap.keySet().iterator().next(), true);
        // A success flag alone is not enough. A successful response with a non-empty result still
        // carries per-data failures and goes to markFailAfterChange.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            markMasterTenantStatusAfterSync(syncRecord, "", CtsyRecordSyncStatus.SUCCESS, () -> null);
        } else {
            markFailAfterChange(syncRecord, response, dataIdNumMap, orgIdNumMap);
        }
    }

    private void markFailAfterChange(DynamicObject syncRecord, BaseDataResponse response, Map<Long, String> dataIdNumMap, Map<Long, String> orgIdNumMap) {
        // A non-success response carries a single error message, which is reported through the
        // truncating overload instead of the per-data detail.
        if (!response.isSuccess()) {
            // 校验异常
            markFailAfterChange(syncRecord, response.getErrorMsg());
            return;
        }
        Map<Long, Map<Long, String>> result = response.getResult();
        // The count is the number of data ids in the result map, with 0 when the map is null. For
        // example, three failed ids give "…涉及3条…".
        String remark = String.format(ResManager.loadKDString("同步管理权转让失败数据涉及%s条，更详细信息可以到" +
                                                                      "子租户的管控日志中查看。",
                                                              "CtsyChangeManageRightConsumerService_3",
                                                              "bos-bd-business", new Object[0]),
                                      null == result ? 0 : result.size());
        // The supplier builds a map from data number to failure reason. It only runs after the
        // master tenant is found and the local record is handled.
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> {
            Map<String, Object> detailedMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(result)) {
                return detailedMap;
            }
            for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                // Result keys are data ids; their numbers come from dataIdNumMap, the map that was
                // used to start the transfer.
                String dataNumber = dataIdNumMap.get(entry.getKey());
                Map<Long, String> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    detailedMap.put(dataNumber, ResManager.loadKDString("执行管理权转让时，业务校验失败。",
                                                                        "CtsyChangeManageRightConsumerService_4",
                                                                        "bos-bd-business", new Object[0]));
                    continue;
                }
                // Only the first org entry per data id is reported. With a single target org, that
                // is the only entry expected.
                Map.Entry<Long, String> next = value.entrySet().iterator().next();
                detailedMap.put(dataNumber, String.format(ResManager.loadKDString("转让给组织[%1$s]失败，原因：%2$s。",
                                                                                  "CtsyChangeManageRightConsumerService_5",
                                                                                  "bos-bd-business", new Object[0]),
                                                          orgIdNumMap.get(next.getKey()), next.getValue()));
            }
            return detailedMap;
        });
    }

    private void markFailAfterChange(DynamicObject syncRecord, String remark) {
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("同步信息失败，请联系管理员。",
                                             "CtsyChangeManageRightConsumerService_6",
                                             "bos-bd-business", new Object[0]);
        } else {
            // A remark longer than 255 characters is cut to its first 254. For example, a
            // 300-character message keeps characters 0 to 253.
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> null);
    }

    /**
     * 主租户更新状态
     *
     * @param syncRecord     同步记录
     * @param remark         备注
     * @param status         状态
     * @param supplier       获取明细信息
     */
    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark, CtsyRecordSyncStatus status,
                                                Supplier<Map<String, Object>> supplier) {
        // Without an explicit flag, the local sync rows sharing the record's uid are deleted
        // instead of a status being saved.
        markMasterTenantStatusAfterSync(syncRecord, remark, status, supplier, true);
    }

    @SuppressWarnings("DuplicatedCode")
    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark, CtsyRecordSyncStatus status,
                                                Supplier<Map<String, Object>> supplier, boolean deleteRecord) {
        // The group tenant is the one whose tenanttype equals TenantType.GROUP.
        QFilter[] masterTenantFilters = {new QFilter("tenanttype", "=", TenantType.GROUP.getType())};
        DynamicObject masterTenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
        // Without a group tenant, only the remark is saved on the record. The status is not set,
        // nothing is deleted, the supplier never runs and the main tenant is not notified.
        if (null == masterTenant) {
            syncRecord.set("remark", ResManager.loadKDString("主租户不存在。", "CtsyChangeManageRightConsumerService_2",
                                                             "bos-bd-business", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
            return;
        }
        String uid = syncRecord.getString("uid");
        // Every ctsy_ctrlstrategy_sync row carrying this uid is deleted, not only the passed
        // record. On this branch no status is written locally.
        if (deleteRecord) {
            DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_ctrlstrategy_sync", "id",
                                                                   new QFilter[]{new QFilter("uid", "=",
                                                                                             uid)});
            Object[] deleteIds = doc.stream().map(ctrlStrategySync -> ctrlStrategySync.get("id")).toArray();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("ctsy_ctrlstrategy_sync"), deleteIds);
        } else {
            syncRecord.set("syncstatus", status.getStatus());
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
        }
        // The details are built only now, after the local save or delete, and the same uid links
        // the report to the main tenant's record.
        Map<String, Object> detailedMap = supplier.get();
        CtsyCommonService.markMainTenant(uid, status.getStatus(), remark, detailedMap);
    }

    /**
     * 获取本租户中管理组织转让分配的租户数据的ID和编码
     *
     * @param syncRecord 管理组织转让的同步记录
     * @param useOrgId   转让方使用组织
     * @return 本租户中管理组织转让分配的租户数据的ID和编码
     */
    private Map<Long, String> getDataInfo(DynamicObject syncRecord, Long useOrgId) {
        // Duplicate numbers in dataentryentity collapse in the set, so each number is queried
        // once.
        DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection("dataentryentity");
        Set<String> numbers = new HashSet<>(dataEntry.size());
        dataEntry.forEach(o -> numbers.add(o.getString("number")));
        // The query keeps only data matching the numbers that is also visible to useOrgId under
        // the entity's base-data rules. Numbers not found there are simply absent from the result.
        QFilter[] filters = new QFilter[]{new QFilter(numberField, "in", numbers),
                BaseDataServiceHelper.getBaseDataFilter(entityId, useOrgId)
        };
        Map<Long, String> id2NumMap = new HashMap<>(16);
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId, "id, " + numberField, filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(numberField)));
        }
        return id2NumMap;
    }

    /**
     * Maps the orgnumber values of orgentryentity to bos_org ids. The lookup has no org-scope
     * filter, so the result size decides whether exactly one target exists.
     */
    private Map<Long, String> getUseOrgInfo(DynamicObject syncRecord) {
        DynamicObjectCollection orgEntry = syncRecord.getDynamicObjectCollection("orgentryentity");
        Set<String> numbers = new HashSet<>(orgEntry.size());
        orgEntry.forEach(o -> numbers.add(o.getString("orgnumber")));
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", numbers)};
        Map<Long, String> id2NumMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", "id, number", filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString("number")));
        }
        return id2NumMap;
    }

}
