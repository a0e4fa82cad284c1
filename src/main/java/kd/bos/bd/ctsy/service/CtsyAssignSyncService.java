/*
 * Sends an assignment made on the group tenant to the child tenants that own the target
 * organizations. ctsyAssign does nothing unless the current tenant is the enabled group tenant. It
 * turns the data and organization ids into numbers and saves one "ctsy_ctrlstrategy_sync" row per
 * enabled non-group tenant bound to at least one target organization, holding only that tenant's
 * organizations. Then it posts an assign request to each of those tenants on the shared thread
 * pool. Rows are saved as synchronized before any request is sent, and a failed request marks its
 * row failed through markSyncFail; the child tenant reports the outcome back by uid.
 */
package kd.bos.bd.ctsy.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.AssignSyncRecord;
import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 跨租户分配
 */
public class CtsyAssignSyncService extends CtsyCommonService {

    /**
     * Form id of the sync rows saved and read back here. Each row holds data entries, org entries,
     * the op type, entity, operating org, app, uid, target tenant number and status.
     */
    private static final String SYNC_ENTITY = "ctsy_ctrlstrategy_sync";

    private static final Log LOGGER = LogFactory.getLog(CtsyAssignSyncService.class);

    private final String entityId;
    private final Long assignOrgId;
    private final String appId;
    private final String numberPro;

    public CtsyAssignSyncService(String entityId, Long assignOrgId, String appId) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        this.appId = appId;
        // The number of each data item is read through this property: "masterid.number" when
        // isOtherMasterIdType holds for the entity, else "number". The same property name is then
        // used to read the value back from each loaded object.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * 跨租户分配
     *
     * @param dataIds 分配成功的数据ID
     * @param orgIds  分配的目标组织ID
     */
    public void ctsyAssign(Set<Long> dataIds, Set<Long> orgIds) {
        // Only enabled tenant rows are loaded, so a disabled tenant is never tested as the group
        // tenant and never gets a sync row.
        QFilter[] qFilters = {new QFilter("enable", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(CtsyParam.CTSY_TENANT, qFilters);
        // 当前租户不是集团租户时不同步
        if (CollectionUtils.isEmpty(tenantMap) || !ifCurrentTenantIsMaster(tenantMap)) {
            return;
        }
        if (validateParamIsEmpty(this.entityId, this.assignOrgId, dataIds, orgIds)) {
            return;
        }
        // Only numberPro is loaded for the given ids. An id not found in the cache is absent from
        // dataMap, and so from dataId2Number.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, numberPro,
                new QFilter[]{new QFilter("id", "in", dataIds)});
        Map<Long, String> dataId2Number = new HashMap<>(dataMap.size());
        // Cache keys are turned into Long through toString, so the key's runtime type does not
        // matter here.
        dataMap.forEach((k, v) -> dataId2Number.put(Long.valueOf(k.toString()), v.getString(numberPro)));
        // Null numbers are dropped from the set sent to child tenants. dataId2Number keeps them,
        // and a null becomes the number on that row's data entry.
        Set<String> dataNumbers = dataId2Number.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_ORG,
                FieldPropUtils.getSelectField("id", "number"), new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, String> orgId2Number = new HashMap<>(orgMap.size());
        orgMap.values().forEach(org -> orgId2Number.put(org.getLong("id"), org.getString("number")));
        DynamicObject assignOrg = BusinessDataServiceHelper.loadSingleFromCache(this.assignOrgId, ENTITY_BOS_ORG);
        // If the assign org is not found, an empty string is sent as useOrgNumber rather than
        // null.
        String useOrgNumber = Optional.ofNullable(assignOrg).map(org -> org.getString("number")).orElse("");
        // toMap without a merge function throws IllegalStateException if two tenant rows share an
        // id.
        Map<Long, String> tenantId2NumberMap = tenantMap.values().stream()
                .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        // 目标组织按归属租户分组
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = getTenantOrgRelationship(orgId2Number, orgIds,
                tenantId2NumberMap);

        // One record per qualifying tenant. tenantNumber2Tenant keeps the tenant row by number so
        // the post step can find it after the save.
        List<AssignSyncRecord> syncRecords = new ArrayList<>(tenantMap.size());
        Map<String, DynamicObject> tenantNumber2Tenant = new HashMap<>(tenantMap.size());
        for (DynamicObject tarTenant : tenantMap.values()) {
            String tenantNumber = tarTenant.getString("number");
            Set<String> tenantOrgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);
            // 集团租户及没有目标组织的租户不需要同步
            if (TenantType.GROUP.getType().equals(tarTenant.getString("tenanttype"))
                    || CollectionUtils.isEmpty(tenantOrgNumbers)) {
                continue;
            }
            // Keeps only the target orgs whose number this tenant holds. For example, orgIds {10,
            // 11, 12} with numbers A, B, C and a tenant mapped to {A, C} gives {10, 12}. An id
            // with no loaded number looks up null and is dropped.
            Set<Long> tenantOrgIds = orgIds.stream()
                    .filter(orgId -> tenantOrgNumbers.contains(orgId2Number.get(orgId))).collect(Collectors.toSet());
            // The uid is drawn from the sync table's id sequence before saving. The id stays null
            // until saveAssignSyncRecords sets it. Every record shares the same dataIds set.
            syncRecords.add(new AssignSyncRecord(null, String.valueOf(DB.genLongId("t_ctsy_ctrlstrategy_sync")),
                    entityId, assignOrgId, appId, dataIds, tenantOrgIds, tenantNumber));
            tenantNumber2Tenant.put(tenantNumber, tarTenant);
        }
        // Nothing is posted when no tenant qualifies or the save fails, so a request is only sent
        // for a row that is stored.
        if (!saveAssignSyncRecords(syncRecords, dataId2Number, orgId2Number)) {
            return;
        }
        // Each request runs on the shared pool and ctsyAssign returns without waiting. orgNumbers
        // is the tenant's whole number set from the relationship map, while the saved row holds
        // only the ids matched at the filtering step above.
        for (AssignSyncRecord syncRecord : syncRecords) {
            DynamicObject tarTenant = tenantNumber2Tenant.get(syncRecord.getTenantNumber());
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(syncRecord.getTenantNumber());
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(
                    () -> assignToChildTenant(useOrgNumber, dataNumbers, orgNumbers, syncRecord, tarTenant));
        }
    }

    /**
     * 保存同步记录，并回填每条记录的ID
     *
     * @return 是否全部保存成功
     */
    private boolean saveAssignSyncRecords(List<AssignSyncRecord> syncRecords, Map<Long, String> dataId2Number,
                                          Map<Long, String> orgId2Number) {
        // An empty list returns false, so the caller stops exactly as it does on a failed save.
        if (syncRecords.isEmpty()) {
            return false;
        }
        List<DynamicObject> saveObjList = new ArrayList<>(syncRecords.size());
        for (AssignSyncRecord syncRecord : syncRecords) {
            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject(SYNC_ENTITY);
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
            // One data entry per data id. An id that was not loaded gets a null number.
            for (Long dataId : syncRecord.getDataIds()) {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set(DATA_ID, dataId);
                dataObj.set("number", dataId2Number.get(dataId));
            }
            DynamicObjectCollection orgCol = recordObj.getDynamicObjectCollection(ORG_ENTRY_ENTITY);
            for (Long orgId : syncRecord.getOrgIds()) {
                DynamicObject orgObj = orgCol.addNew();
                orgObj.set(ORG_ID, orgId);
                orgObj.set(ORG_NUMBER, orgId2Number.get(orgId));
            }
            // Status starts as synchronized; the child tenant's answer or a failed post changes it
            // later.
            recordObj.set("optype", SyncOpTypeEnum.OP_ASSIGN.getOpType());
            recordObj.set(ENTITY_ID, this.entityId);
            recordObj.set(OP_ORG_ID, this.assignOrgId);
            recordObj.set(APP_ID, syncRecord.getAppId());
            recordObj.set(UID, syncRecord.getUid());
            recordObj.set(TARGET_TENANT_NUMBER, syncRecord.getTenantNumber());
            recordObj.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
            saveObjList.add(recordObj);
        }
        // All rows are saved in one operation. On failure, the message is logged and false stops
        // every post.
        OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, SYNC_ENTITY,
                saveObjList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operationResult.isSuccess()) {
            LOGGER.error("save " + SYNC_ENTITY + " failed, entityId: " + this.entityId + ", message: "
                    + operationResult.getMessage());
            return false;
        }
        // Saved rows are read back by the ids the save reports, so the new ids can be matched to
        // records by uid.
        DynamicObjectCollection savedRecords = QueryServiceHelper.query(SYNC_ENTITY, "id,uid",
                new QFilter[]{new QFilter("id", "in", operationResult.getSuccessPkIds())});
        // Uids come from genLongId, so the toMap here sees no duplicate keys. A record whose uid
        // is not read back gets a null id at the next line.
        Map<String, Long> uid2Id = savedRecords.stream()
                .collect(Collectors.toMap(obj -> obj.getString(UID), obj -> obj.getLong("id")));
        syncRecords.forEach(syncRecord -> syncRecord.setId(uid2Id.get(syncRecord.getUid())));
        return true;
    }

    /**
     * 调用子租户分配接口，失败时标记同步记录为失败
     */
    private void assignToChildTenant(String useOrgNumber, Set<String> dataNumbers, Set<String> orgNumbers,
                                     AssignSyncRecord syncRecord, DynamicObject tarTenant) {
        // dataNumbers is the same for every tenant; orgNumbers holds only this tenant's org
        // numbers. The row id passed to postToChildTenant identifies which sync row the call
        // belongs to.
        Map<String, Object> bodyMsg = new HashMap<>(8);
        bodyMsg.put(ENTITY_ID, this.entityId);
        bodyMsg.put("useOrgNumber", useOrgNumber);
        bodyMsg.put(UID, syncRecord.getUid());
        bodyMsg.put(APP_ID, syncRecord.getAppId());
        bodyMsg.put("orgNumbers", orgNumbers);
        bodyMsg.put("dataNumbers", dataNumbers);
        postToChildTenant(tarTenant, CTSY_TENANT_ASSIGN_SYNC_API, bodyMsg, syncRecord.getId(),
                ResManager.loadKDString("调用跨租户分配接口异常。", "CtsyAssignSyncService_1", CtsyParam.SYSTEM_TYPE));
    }
}
