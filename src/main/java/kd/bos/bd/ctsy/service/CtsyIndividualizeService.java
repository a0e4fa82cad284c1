/*
 * Sends an individualization made on the group tenant to the child tenants that share the use
 * organization. ctsyIndividualize does nothing unless the current tenant is the enabled group
 * tenant. It turns the data ids into numbers, saves one "ctsy_ctrlstrategy_sync" row per enabled
 * non-group tenant bound to the use organization, and then posts an individualize request to each
 * of those tenants on the shared thread pool. Rows are saved as synchronized before any request is
 * sent, and a failed request marks its row failed through markSyncFail.
 */
package kd.bos.bd.ctsy.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 跨租户个性化
 */
public class CtsyIndividualizeService extends CtsyCommonService {

    /**
     * Form id of the sync rows written here; the same form the assign service uses, told apart by
     * optype.
     */
    private static final String SYNC_ENTITY = "ctsy_ctrlstrategy_sync";

    private final String entityId;
    private final Long useOrgId;
    private final String numberPro;

    public CtsyIndividualizeService(String entityId, Long useOrgId) {
        this.entityId = entityId;
        this.useOrgId = useOrgId;
        // The number property is "masterid.number" for entities where isOtherMasterIdType holds,
        // else "number".
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * 跨租户个性化
     *
     * @param dataIds 个性化成功的数据ID
     */
    public void ctsyIndividualize(Set<Long> dataIds) {
        // Only enabled tenants take part, both in the group-tenant check and as targets.
        QFilter[] qFilters = {new QFilter("enable", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(CtsyParam.CTSY_TENANT, qFilters);
        // 当前租户不是集团租户时不同步
        if (CollectionUtils.isEmpty(tenantMap) || !ifCurrentTenantIsMaster(tenantMap)) {
            return;
        }
        if (validateParamIsEmpty(this.entityId, this.useOrgId, dataIds)) {
            return;
        }
        // Ids missing from the cache are absent from dataMap. Their numbers are neither saved nor
        // sent.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, numberPro,
                new QFilter[]{new QFilter("id", "in", dataIds)});
        Map<Long, String> dataId2Number = new HashMap<>(dataMap.size());
        dataMap.forEach((k, v) -> dataId2Number.put(Long.valueOf(k.toString()), v.getString(numberPro)));
        // Null numbers are left out of what is sent, but still written as null on the row's data
        // entries.
        Set<String> dataNumbers = dataId2Number.values().stream().filter(Objects::nonNull).collect(Collectors.toSet());
        DynamicObject useOrg = BusinessDataServiceHelper.loadSingleFromCache(this.useOrgId, ENTITY_BOS_ORG);
        // A use org not found in the cache is sent as an empty number.
        String useOrgNumber = Optional.ofNullable(useOrg).map(org -> org.getString("number")).orElse("");
        // toMap with no merge function throws if two tenant rows share an id.
        Map<Long, String> tenantId2NumberMap = tenantMap.values().stream()
                .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        // 使用组织关联的租户
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = getTenantOrgRelationship(
                Collections.singletonMap(this.useOrgId, useOrgNumber), Collections.singleton(this.useOrgId),
                tenantId2NumberMap);

        List<DynamicObject> records = new ArrayList<>(tenantMap.size());
        Map<String, DynamicObject> tenantNumber2Tenant = new HashMap<>(tenantMap.size());
        for (DynamicObject tarTenant : tenantMap.values()) {
            String tenantNumber = tarTenant.getString("number");
            // 集团租户及与使用组织无关的租户不需要同步
            if (TenantType.GROUP.getType().equals(tarTenant.getString("tenanttype"))
                    || CollectionUtils.isEmpty(tenantNumber2BizOrgNumberMap.get(tenantNumber))) {
                continue;
            }
            // Each qualifying tenant gets its own row with a data entry for every loaded data id.
            // Unlike assign rows, no org entries or app id are written.
            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject(SYNC_ENTITY);
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
            dataId2Number.forEach((dataId, number) -> {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set(DATA_ID, dataId);
                dataObj.set("number", number);
            });
            recordObj.set("optype", SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType());
            recordObj.set(ENTITY_ID, this.entityId);
            recordObj.set(OP_ORG_ID, this.useOrgId);
            // Each row gets its own uid from the sync table's id sequence, so a child tenant's
            // answer can be matched to exactly one row.
            recordObj.set(UID, String.valueOf(DB.genLongId("t_ctsy_ctrlstrategy_sync")));
            recordObj.set(TARGET_TENANT_NUMBER, tenantNumber);
            recordObj.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
            records.add(recordObj);
            tenantNumber2Tenant.put(tenantNumber, tarTenant);
        }
        // No qualifying tenant means nothing is saved or posted.
        if (records.isEmpty()) {
            return;
        }
        // All rows are saved in one operation. On failure the method returns quietly: nothing is
        // logged and no request is sent.
        OperationResult operationResult = OperationServiceHelper.executeOperate(SAVE, SYNC_ENTITY,
                records.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operationResult.isSuccess()) {
            return;
        }
        // 按目标租户取回保存的同步记录，异步发送到子租户
        DynamicObjectCollection savedRecords = QueryServiceHelper.query(SYNC_ENTITY, "id,uid,tartenantnumber",
                new QFilter[]{new QFilter("id", "in", operationResult.getSuccessPkIds())});
        for (DynamicObject savedRecord : savedRecords) {
            // tenantNumber2Tenant was filled in the same loop that built the rows, so each saved
            // row's target number finds its tenant row.
            DynamicObject tarTenant = tenantNumber2Tenant.get(savedRecord.getString(TARGET_TENANT_NUMBER));
            // The id and uid are copied to locals so the pool task captures plain values, not the
            // query row.
            long syncRecordId = savedRecord.getLong("id");
            String uid = savedRecord.getString(UID);
            // Posts run on the shared pool and the method returns without waiting for them.
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(
                    () -> individualizeToChildTenant(useOrgNumber, dataNumbers, syncRecordId, uid, tarTenant));
        }
    }

    /**
     * 调用子租户个性化接口，失败时标记同步记录为失败
     */
    private void individualizeToChildTenant(String useOrgNumber, Set<String> dataNumbers, long syncRecordId,
                                            String uid, DynamicObject tarTenant) {
        // The body carries the entity, use org number, uid and data numbers, but no org numbers or
        // app id. The row id is handed to postToChildTenant to identify the row.
        Map<String, Object> bodyMsg = new HashMap<>(8);
        bodyMsg.put(ENTITY_ID, this.entityId);
        bodyMsg.put("useOrgNumber", useOrgNumber);
        bodyMsg.put(UID, uid);
        bodyMsg.put("dataNumbers", dataNumbers);
        postToChildTenant(tarTenant, CTSY_TENANT_INDIVIDUALIZE_SYNC_API, bodyMsg, syncRecordId,
                ResManager.loadKDString("调用跨租户个性化接口异常。", "CtsyIndividualizeService_1", CtsyParam.SYSTEM_TYPE));
    }
}
