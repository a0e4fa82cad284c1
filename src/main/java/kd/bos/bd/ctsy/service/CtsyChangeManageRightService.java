/*
 * Propagates a change of management rights on base data from the master tenant to its child
 * tenants. changeManageRight loads the enabled tenants and stops unless the current tenant is the
 * master. It then resolves data and organization ids to numbers and works out which tenants are
 * bound to the target organization. It saves one sync record per tenant and posts a request to
 * each qualifying tenant on a shared thread pool. Records are saved as synchronized before any
 * request is sent, and a failed request marks its record failed by id. saveSyncRecord also removes
 * group tenants from the shared tenant map, so it must run before the dispatch loop.
 */
package kd.bos.bd.ctsy.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.pojo.ChangeManageRightSyncRecord;
import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.HttpClientUtils;

public class CtsyChangeManageRightService extends CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyChangeManageRightService.class);

    /**
     * Request parameters are fixed at construction, and every sync record and outgoing request
     * body is built from them, so one instance serves one transfer.
     */
    private final String entityId;
    private final Long useOrgId;
    private final Long targetOrgId;
    private final String appId;

    private final String numberPro;

    /**
     * Relation type value that selects business-unit rows in the tenant–organization relation
     * query.
     */
    private static final String TYPE_BUSINESS_UNIT = "1";

    public CtsyChangeManageRightService(String entityId, Long useOrgId, Long targetOrgId, String appId) {
        this.entityId = entityId;
        this.useOrgId = useOrgId;
        this.targetOrgId = targetOrgId;
        this.appId = appId;
        // Entities whose master id is of another type keep their number on the master record, so
        // every load and lookup of data numbers uses this path instead of the plain number field.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
    }

    /**
     * Does nothing when no tenant is enabled, when the current tenant is not the master, or when
     * any parameter is missing. The per-tenant sends run asynchronously, so this method returns
     * before any child tenant has answered.
     */
    public void changeManageRight(List<Long> dataIds) {

        QFilter[] qFilters = {new QFilter("enable", "=", true)};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", qFilters);

        // 当前租户为主租户
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);

        if (CollectionUtils.isEmpty(tenantMap) || !isMasterTenant) {
            return;
        }

        // 校验调用参数
        if(validateParamIsEmpty(entityId,useOrgId,dataIds,targetOrgId,appId)){
            return ;
        }

        // 所有单据id与number对应关系
        Set<Long> orgIds = new HashSet<>(10);

        Map<Long, String> allDataId2Number = new HashMap<>(dataIds.size());
        Map<Long, String> allOrgId2Number = new HashMap<>(10);

        // Only ids that resolve to a cached record end up in the number set and in
        // allDataId2Number; unknown ids are dropped from both without notice.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId,
                numberPro, new QFilter[]{new QFilter("id", "in", dataIds)});
        Set<String> dataNumbers = dataMap.values().stream().map(dataObj -> dataObj.get(this.numberPro))
                .filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
        Map<Long, String> dataId2Number = dataMap.entrySet().stream().collect(HashMap::new, (map, entry) -> map.put(
                Long.valueOf(entry.getKey().toString()), entry.getValue().getString(numberPro)), HashMap::putAll);
        allDataId2Number.putAll(dataId2Number);

        // 业务组织组织编码
        // 主动权转让的操作组织Id
        orgIds.add(useOrgId);
        orgIds.add(targetOrgId);

        // Both the operating and the target organization are loaded together, so either number can
        // be looked up later from allOrgId2Number.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                FieldPropUtils.getSelectField("id","number"), new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, String> orgId2Number = orgMap.values().stream()
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
        allOrgId2Number.putAll(orgId2Number);

        // 查询传入组织在租户组织管控中被哪些租户使用
        orgIds.remove(useOrgId);
        Set<String> orgNumbers = orgMap.values().stream().map(orgObj -> orgObj.get("number"))
                .filter(Objects::nonNull).map(Object::toString).collect(Collectors.toSet());
        String useOrgNumber = Optional.ofNullable(orgMap.get(useOrgId)).map(org -> org.getString("number")).orElse("");
        orgNumbers.remove(useOrgNumber);

        // Tenant ids are mapped to tenant numbers so that relations stored by tenant id can be
        // keyed by number, which is the key that sync records and the dispatch loop use.
        Map<Long, String> tenantId2NumberMap = tenantMap.values().stream()
                .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = getTenantOrgRelationship(allOrgId2Number, orgIds, tenantId2NumberMap, targetOrgId);

        // 保存同步记录
        Map<String, ChangeManageRightSyncRecord> tenantNumber2SyncRecord = saveSyncRecord(
                tenantMap, allDataId2Number, allOrgId2Number, tenantNumber2BizOrgNumberMap);

        // Group tenants were removed from tenantMap inside saveSyncRecord, so this loop visits
        // only the remaining tenants. A tenant is skipped unless its organization set holds the
        // target or the use organization number.
        for (DynamicObject tarTenant : tenantMap.values()) {
            Set<String> orgNumberSet = tenantNumber2BizOrgNumberMap.get(tarTenant.getString("number"));
            String targetOrgNumber = allOrgId2Number.get(targetOrgId);
            // 传入参数中不存在对应租户组织映射关系
            if (CollectionUtils.isEmpty(orgNumberSet) || (!orgNumberSet.contains(targetOrgNumber) && !orgNumberSet.contains(useOrgNumber))) {
                continue;
            }

            // 异步发送到子租户
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(() ->
                    sendToChildTenant(dataNumbers, orgNumbers, targetOrgNumber, useOrgNumber, tenantNumber2SyncRecord, tarTenant));
        }
    }

    /**
     * 获取传入主动权转让相关组织关联的所有租户信息
     * @return tenantNumber2BizOrgNumberMap key:tenantNumber value:bizOrgNumber
     * */
    private Map<String, Set<String>> getTenantOrgRelationship(Map<Long, String> allOrgId2Number,
                                                              Set<Long> orgIds, Map<Long, String> tenantId2NumberMap, Long targetOrgId) {
        // Only business-unit relations for the queried organizations are read. Relations that
        // point at a tenant missing from the enabled tenant map are skipped below.
        QFilter[] qFilters = {new QFilter("orgid", "in", orgIds), new QFilter("type", "=", TYPE_BUSINESS_UNIT)};
        String selectFields = FieldPropUtils.getSelectField("tenantid","orgid");
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenantorgrelation", selectFields, qFilters);

        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = new HashMap<>(10);
        for (DynamicObject tenantOrgRelation : doc) {
            Long orgId = tenantOrgRelation.getLong("orgid");
            Long tenantId = tenantOrgRelation.getLong("tenantid");
            String orgNumber =  allOrgId2Number.get(orgId);
            String tenantNumber = tenantId2NumberMap.get(tenantId);
            if (null == tenantNumber) {
                continue;
            }

            // A set is created the first time a tenant is seen and reused afterwards, so a tenant
            // bound to several of the queried organizations collects all their numbers.
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);
            if (null == orgNumbers) {
                orgNumbers = new HashSet<>(16);
            }
            orgNumbers.add(orgNumber);
            tenantNumber2BizOrgNumberMap.put(tenantNumber, orgNumbers);
        }

        // 主组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityId);
        // When the entity has a control view, its id is used to find the root organization;
        // otherwise a fixed view id is used. If either the target or the use organization is that
        // root, every enabled tenant gets the target organization number, whether or not a
        // relation row exists.
        Long viewId = Optional.ofNullable(ctrlView).map(obj -> obj.getLong("id")).orElse(16L);
        Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(Collections.singletonList(viewId));
        Long rootOrgId = rootOrgIdMap.get(viewId);
        if(rootOrgId.equals(targetOrgId) || rootOrgId.equals(this.useOrgId)){
            for (String tenantNumber : tenantId2NumberMap.values()) {
                tenantNumber2BizOrgNumberMap.putIfAbsent(tenantNumber, new HashSet<>(10));
                String targetOrgNumber = allOrgId2Number.get(targetOrgId);
                tenantNumber2BizOrgNumberMap.get(tenantNumber).add(targetOrgNumber);
            }
        }
        return tenantNumber2BizOrgNumberMap;
    }

    /**
     * Runs on the assign thread pool, one call per tenant. Without a sync record for the tenant it
     * only logs an error. Any failure after that point is caught here and written to the record
     * through markSyncFail, so nothing propagates to the pool.
     */
    private void sendToChildTenant(Set<String> dataNumbers, Set<String> orgNumbers, String targetOrgNumber,
                                   String useOrgNumber, Map<String, ChangeManageRightSyncRecord> tenantNumber2SyncRecord,
                                   DynamicObject tarTenant) {
        String tenantNumber = tarTenant.getString("number");
        ChangeManageRightSyncRecord changeManageRightSyncRecord = tenantNumber2SyncRecord.get(tenantNumber);
        if (null == changeManageRightSyncRecord) {
            LOGGER.error("CtsyChangeManageRightService sendToChildTenant changeManageRightSyncRecord is null.");
            return;
        }
        long syncRecordId = changeManageRightSyncRecord.getId();
        try {
            // The base address is the server ip, a colon and the port when one is set, then the web app
            // path when one is set; for example, host, 8080 and /app give host:8080/app. The token
            // is fetched against this base before the API path is appended.
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);

            // A missing token is raised as a business exception so that the catch below records
            // its readable, tenant-specific message instead of the generic one.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if (null == accessToken) {
                String errorMsg = String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyChangeManageRightService_0", "bos-bd-business", new Object[0]), tenantNumber);
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), errorMsg);
            }

            urlBuilder.append("/kapi/v2/ctsy/base/changeManageRight");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            // The fields go inside a paramMap wrapper. Data and organizations are sent as numbers
            // rather than ids, together with the sync record's uid.
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            map.put("paramMap", bodyMsg);
            bodyMsg.put("entityid", this.entityId);
            bodyMsg.put("useOrgNumber", useOrgNumber);
            bodyMsg.put("uid", changeManageRightSyncRecord.getUid());
            bodyMsg.put("appid", this.appId);
            bodyMsg.put("targetOrgNumber", targetOrgNumber);
            bodyMsg.put("dataNumbers", dataNumbers);
            bodyMsg.put("orgNumbers", orgNumbers);
            String paramStr = SerializationUtils.toJsonString(map);
            LOGGER.info("ctsy tenant changeManageRight url " + urlBuilder +", param: " + paramStr);
            // A failure reply is raised by checkChildTenantResult, so the catch below marks the
            // record failed with the child's message; any other reply leaves it synchronized.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr, defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant changeManageRight result " + result);
            checkChildTenantResult(result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant changeManageRight KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant changeManageRight error:", e);
            markSyncFail(syncRecordId, ResManager.loadKDString("调用跨租户管理权转让接口异常。",
                    "CtsyChangeManageRightService_1", "bos-bd-business", new Object[0]));
        }
    }

    /**
     * 保存同步记录
     */
    private Map<String, ChangeManageRightSyncRecord> saveSyncRecord(
            Map<Object, DynamicObject> tenantMap, Map<Long, String> allDataId2Number, Map<Long, String> allOrgId2Number,
            Map<String, Set<String>> tenantNumber2BizOrgNumberMap) {
        // Iterates the caller's tenant map with an explicit iterator so that group tenants can be
        // removed from it in place. That removal is still visible to changeManageRight after this
        // method returns.
        Iterator<DynamicObject> iterator = tenantMap.values().iterator();
        List<ChangeManageRightSyncRecord> syncRecords = new ArrayList<>(tenantMap.size());
        while (iterator.hasNext()) {
            DynamicObject tarTenant = iterator.next();
            String tenantNumber = tarTenant.getString("number");

            if (TenantType.GROUP.getType().equals(tarTenant.getString("tenanttype"))) {
                iterator.remove();
                continue;
            }

            // Each record gets a fresh uid from the sync table's id sequence, kept as a string.
            long uid = DB.genLongId("t_ctsy_ctrlstrategy_sync");
            syncRecords.add(new ChangeManageRightSyncRecord(null, uid + "", this.entityId,
                    this.useOrgId, this.appId, allDataId2Number.keySet(), this.targetOrgId, tenantNumber));
        }

        // Every record lists all resolved data ids, but it gets an organization entry only when
        // its tenant's organization set contains the target organization number.
        List<DynamicObject> saveObjList = new ArrayList<>(syncRecords.size());
        for (ChangeManageRightSyncRecord syncRecord : syncRecords) {
            Set<Long> dataIds = syncRecord.getDataIds();
            String tenantNumber = syncRecord.getTenantNumber();
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);

            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection("dataentryentity");
            for (Long dataId : dataIds) {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set("dataid", dataId);
                dataObj.set("number", allDataId2Number.get(dataId));
            }
            DynamicObjectCollection orgCol = recordObj.getDynamicObjectCollection("orgentryentity");
            String orgNumber = allOrgId2Number.get(this.targetOrgId);
            if (null != orgNumbers && orgNumbers.contains(orgNumber)) {
                DynamicObject orgObj = orgCol.addNew();
                orgObj.set("orgid", this.targetOrgId);
                orgObj.set("orgnumber", allOrgId2Number.get(targetOrgId));
            }

            recordObj.set("optype", SyncOpTypeEnum.OP_CHANGE_MANAGE_RIGHT.getOpType());
            recordObj.set("entityid", this.entityId);
            recordObj.set("appid", this.appId);
            recordObj.set("oporgid", this.useOrgId);
            recordObj.set("uid", syncRecord.getUid());
            recordObj.set("dataentryentity", dataCol);
            recordObj.set("orgentryentity", orgCol);
            recordObj.set("tartenantnumber", tenantNumber);
            // Records start as synchronized, and sendToChildTenant changes them to failed through
            // markSyncFail when the call fails.
            recordObj.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());

            // 仅保存存在租户组织关系的记录
            if (!orgCol.isEmpty()) {
                saveObjList.add(recordObj);
            }
        }

        // Records without an organization entry are never saved. When there is nothing to save, or
        // the save operation fails, an empty map is returned, and every later send stops at the
        // missing record.
        if (saveObjList.isEmpty()) return Collections.emptyMap();

        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "ctsy_ctrlstrategy_sync", saveObjList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!operationResult.isSuccess()) return Collections.emptyMap();

        // Saved ids are read back with their tenant number, so database ids can be attached to the
        // in-memory records by tenant number. This relies on one record per tenant.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        QFilter[] idFilters = {new QFilter("id", "in", successPkIds)};
        DynamicObjectCollection syncRecordCol = QueryServiceHelper.query(
                "ctsy_ctrlstrategy_sync", "id,tartenantnumber", idFilters);
        Map<String, Long> tenantNumber2RecordId = syncRecordCol.stream()
                .collect(Collectors.toMap(obj -> obj.getString("tartenantnumber"), obj -> obj.getLong("id")));

        // The returned map holds every built record, including unsaved ones. Only tenants whose
        // record was saved receive an id from the lookup.
        return syncRecords.stream().collect(Collectors.toMap(ChangeManageRightSyncRecord::getTenantNumber, syncRecord -> {
            String recordTenantNumber = syncRecord.getTenantNumber();
            syncRecord.setId(tenantNumber2RecordId.get(recordTenantNumber));
            return syncRecord;
        }));
    }

    /**
     * Logs and returns true for the first missing parameter, checked in the order entity, use org,
     * data ids, target org, app. A zero organization id counts as missing.
     */
    private boolean validateParamIsEmpty(String entityId, Long useOrgId, List<Long> dataIds, Long targetOrgId, String appId){
        if(null == entityId){
            LOGGER.info("entityId is null.");
            return true;
        }
        if(null == useOrgId || useOrgId.equals(0L)){
            LOGGER.info("useOrgId is null.");
            return true;
        }
        if(CollectionUtils.isEmpty(dataIds)){
            LOGGER.info("dataIds is empty.");
            return true;
        }
        if(null == targetOrgId || targetOrgId.equals(0L)){
            LOGGER.info("targetOrgId is empty.");
            return true;
        }
        if(StringUtils.isEmpty(appId)){
            LOGGER.info("appId is empty.");
            return true;
        }
        return false;
    }
}
