/*
 * Cancels the assignment of base data records to organizations across tenants, starting from the
 * managing tenant. cancelAssign turns the given data and organization ids into numbers and builds
 * one sync record for each enabled, non-group tenant. It saves those records as
 * "ctsy_ctrlstrategy_sync" rows and then posts a cancel-assign request to each child tenant on a
 * thread pool. The save must finish before the requests are sent, because each request finds its
 * saved record id by tenant number. A failed request marks that record failed through
 * markSyncFail.
 */
package kd.bos.bd.ctsy.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 跨租户取消分配
 *
 */
public class CtsyCancelAssignService extends CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyCancelAssignService.class);

    private final static String MASTER_ID_NUMBER = "masterid.number";
    private final static String PARAM_MAP = "paramMap";
    private static final String ORG_NUMBERS = "orgNumbers";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    /**
     * Entity key used for the data query, the saved sync rows and the remote request body.
     */
    private final String entityId;
    private final Long opOrgId;
    /**
     * Property read as each data record's number; the constructor fixes it to either "number" or
     * "masterid.number".
     */
    private final String numberPro;

    public CtsyCancelAssignService(String entityId, Long opOrgId) {
        this.entityId = entityId;
        this.opOrgId = opOrgId;
        // 在一些A元数据B实体数据的情况下，实体的number是B实体的number，A元数据才是目标元数据标识。所以这里需要特殊处理一下number查询
        numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? MASTER_ID_NUMBER : "number";
    }

    /**
     * 跨租户取消分配
     */
    public void cancelAssign(Set<Long> dataIds, Set<Long> orgIds) {
        // 启用的集团和直接关联的组织和数据才支持取消分配；
        QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)};
        // Enabled tenants only; removing group tenants through the iterator below also removes
        // them from this map's values, so the later dispatch loop sees only non-group tenants.
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", qFilters);
        // 如果当前租户不是管理租户，则不能执行分配操作
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);
        // Returns without doing anything when there are no enabled tenants or the current tenant
        // is not the managing one.
        if (CollectionUtils.isEmpty(tenantMap) || !isMasterTenant) {
            return;
        }
        // A null entity id or an empty id set ends the call here, with only a log line.
        if (validateParamIsEmpty(this.entityId, dataIds, orgIds)) {
            return;
        }
        List<AssignSyncRecord> assignSyncRecordList = new ArrayList<>(tenantMap.size());
        Map<Long, String> allDataId2Number = new HashMap<>(dataIds.size());
        Map<Long, String> allOrgId2Number = new HashMap<>(orgIds.size());

        // Only the number property is loaded, so ids that match no row are simply missing from the
        // result.
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityId, numberPro,
            new QFilter[]{new QFilter("id", "in", dataIds)});
        // The same number set is sent to every tenant; null numbers are dropped and duplicate
        // numbers collapse into one.
        Set<String> dataNumbers = dataMap.values()
                .stream()
                .map(dataObj -> dataObj.get(numberPro))
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toSet());
        Map<Long, String> dataId2Number = dataMap.entrySet()
                .stream()
                .collect(HashMap::new, (map, entry) -> map.put(Long.valueOf(entry.getKey().toString()),
                    entry.getValue().getString(numberPro)), HashMap::putAll);
        allDataId2Number.putAll(dataId2Number);
        // Ids that match no organization row get no number, so they cannot match any tenant's
        // organization set later.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", FieldPropUtils.getSelectField("id", "number"),
                new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, String> orgId2Number = orgMap.values()
                .stream()
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("number")));
        allOrgId2Number.putAll(orgId2Number);
        DynamicObject opOrg = BusinessDataServiceHelper.loadSingleFromCache(this.opOrgId, "bos_org");
        // If the operating organization can't be loaded, an empty string is sent as its number.
        String useOrgNumber = Optional.ofNullable(opOrg).map(opOrgObj -> opOrgObj.getString("number")).orElse("");
        Map<Long, String> tenantId2NumberMap = tenantMap.values()
                .stream()
                .collect(Collectors.toMap(tenant -> tenant.getLong("id"), tenant -> tenant.getString("number")));
        // The result is read as tenant number to the organization numbers of that tenant that take
        // part in this cancellation; tenants with no entry get no request.
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = super.getTenantOrgRelationship(allOrgId2Number,
            orgIds, tenantId2NumberMap);
        Iterator<DynamicObject> iterator = tenantMap.values()
            .iterator();
        // Builds one record per non-group tenant, each with a fresh uid and the full data and
        // organization id sets; the organizations are narrowed to each tenant only when the rows
        // are saved.
        while (iterator.hasNext()) {
            DynamicObject tarTenant = iterator.next();
            String tenantNumber = tarTenant.getString("number");
            // 集团租户不需要同步分配操作数据；
            if (TenantType.GROUP.getType()
                .equals(tarTenant.getString("tenanttype"))) {
                iterator.remove();
                continue;
            }
            long uid = DB.genLongId("t_ctsy_ctrlstrategy_sync");
            assignSyncRecordList.add(
                new AssignSyncRecord(null, uid + "", entityId, opOrgId, null, dataIds, orgIds, tenantNumber));
        }
        // 保存取消分配的同步记录，并返回每个目标租户保存的同步记录；
        Map<String, AssignSyncRecord> tenantNumber2SyncRecord = saveCancelAssignSyncRecord(orgIds, assignSyncRecordList,
            allDataId2Number, allOrgId2Number, tenantNumber2BizOrgNumberMap);
        // Dispatches run asynchronously, so cancelAssign returns before any remote call has
        // finished; a tenant with no organizations in this cancellation is skipped.
        for (DynamicObject tarTenant : tenantMap.values()) {
            Set<String> orgNumberSet = tenantNumber2BizOrgNumberMap.get(tarTenant.getString("number"));
            if (CollectionUtils.isEmpty(orgNumberSet)) {
                continue;
            }
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(
                () -> cancelAssignToChildTenant(useOrgNumber, dataNumbers, orgNumberSet, tenantNumber2SyncRecord,
                    tarTenant));
        }
    }

    /**
     * Sends one tenant's cancel-assign request; it does nothing when no saved record exists for
     * the tenant, which happens for every tenant if the save failed.
     */
    private void cancelAssignToChildTenant(String useOrgNumber, Set<String> dataNumbers, Set<String> orgNumbers,
        Map<String, AssignSyncRecord> tenantNumber2SyncRecord, DynamicObject tarTenant) {
        String tenantNumber = tarTenant.getString("number");
        AssignSyncRecord assignSyncRecord = tenantNumber2SyncRecord.get(tenantNumber);
        if (null == assignSyncRecord) {
            LOGGER.error("CtsyCancelAssignService assignToChildTenant assignSyncRecord is null.");
            return;
        }
        // The id was filled in by saveCancelAssignSyncRecord and is what a failure gets written
        // against.
        long syncRecordId = assignSyncRecord.getId();
        try {
            // With serverip "h", serverport "8080" and web_app "/ierp", the URL becomes
            // "h:8080/ierp", and later "h:8080/ierp/kapi/v2/ctsy/base/cancel/assign".
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);
            // The token is requested against the base URL, before the endpoint path is appended.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if (null == accessToken) {
                String errorMsg = String.format(
                    ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。", "CtsyCancelAssignService_0", "bos-bd-business", new Object[0]), tenantNumber);
                // Thrown only so the KDBizException handler below records this message on the sync
                // row.
                throw new KDBizException(new ErrorCode("ERROR_CODE_1", errorMsg), new Object[]{errorMsg});
            }
            urlBuilder.append("/kapi/v2/ctsy/base/cancel/assign");
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            // The resulting JSON has the form
            // {"paramMap":{"entityid":…,"useOrgNumber":…,"uid":…,"orgNumbers":[…],"dataNumbers":[…]}}.
            Map<String, Object> bodyMsg = new HashMap<>(10);
            // body字段必须从paramMap开始
            Map<String, Object> map = new HashMap<>(1);
            map.put(PARAM_MAP, bodyMsg);
            bodyMsg.put("entityid", this.entityId);
            bodyMsg.put(USE_ORG_NUMBER, useOrgNumber);
            bodyMsg.put("uid", assignSyncRecord.getUid());
            bodyMsg.put(ORG_NUMBERS, orgNumbers);
            bodyMsg.put(DATA_NUMBERS, dataNumbers);
            String paramStr = SerializationUtils.toJsonString(map);
            LOGGER.info("ctsy tenant cancelAssign url " + urlBuilder + ", param: " + paramStr);
            // The record keeps the SYNCHRONIZED status it was saved with unless an exception is
            // thrown; checkChildTenantResult throws one for a failure reply.
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr, this.defaultConnectionTimeout, this.defaultReadTimeout);
            LOGGER.info("ctsy tenant cancelAssign result " + result);
            checkChildTenantResult(result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant cancelAssign KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant cancelAssign error:", e);
            markSyncFail(syncRecordId, ResManager.loadKDString("调用跨租户取消分配接口异常。", "CtsyCancelAssignService_1", "bos-bd-business", new Object[0]));
        }
    }

    /**
     * Returns true when there is nothing to cancel, and logs which input was missing.
     */
    private boolean validateParamIsEmpty(String entityId, Set<Long> dataIds, Set<Long> orgIds) {
        if (null == entityId) {
            LOGGER.info("entityId is null.");
            return true;
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            LOGGER.info("dataIds is empty.");
            return true;
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            LOGGER.info("orgIds is empty.");
            return true;
        }
        return false;
    }

    /**
     * 响应租户的同步数据信息入库
     *
     * @return 目标租户号和对应的同步信息
     */
    private Map<String, AssignSyncRecord> saveCancelAssignSyncRecord(Set<Long> orgIds,
                                                                     List<AssignSyncRecord> assignSyncRecordList, Map<Long, String> allDataId2Number,
                                                                     Map<Long, String> allOrgId2Number, Map<String, Set<String>> tenantNumber2BizOrgNumberMap) {
        // For each record, a data entry is added for every data id, with a null number if that id
        // was not loaded.
        List<DynamicObject> saveObjList = new ArrayList<>(assignSyncRecordList.size());
        for (AssignSyncRecord assignSyncRecord : assignSyncRecordList) {
            Set<Long> dataIds = assignSyncRecord.getDataIds();
            String tempAppId = assignSyncRecord.getAppId();
            String tenantNumber = assignSyncRecord.getTenantNumber();
            // Null when the tenant has no organizations in this cancellation; every organization
            // is then skipped and the record is not saved.
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);

            DynamicObject recordObj = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
            DynamicObjectCollection dataCol = recordObj.getDynamicObjectCollection("dataentryentity");
            for (Long dataId : dataIds) {
                DynamicObject dataObj = dataCol.addNew();
                dataObj.set("dataid", dataId);
                dataObj.set("number", allDataId2Number.get(dataId));
            }
            DynamicObjectCollection orgCol = recordObj.getDynamicObjectCollection("orgentryentity");
            for (Long orgId : orgIds) {
                String orgNumber = allOrgId2Number.get(orgId);
                // 当前租户组织不就在当前操作组织内，则该组织不需要参与本次取消分配；
                if (null == orgNumbers || !orgNumbers.contains(orgNumber)) {
                    continue;
                }
                DynamicObject orgObj = orgCol.addNew();
                orgObj.set("orgid", orgId);
                orgObj.set("orgnumber", allOrgId2Number.get(orgId));
            }
            recordObj.set("optype", SyncOpTypeEnum.OP_CANCEL_ASSIGN.getOpType());
            recordObj.set("entityid", entityId);
            recordObj.set("oporgid", opOrgId);
            recordObj.set("appid", tempAppId);
            recordObj.set("uid", assignSyncRecord.getUid());
            recordObj.set("dataentryentity", dataCol);
            recordObj.set("orgentryentity", orgCol);
            recordObj.set("tartenantnumber", tenantNumber);
            // Saved as SYNCHRONIZED in advance; only a failed dispatch changes it later.
            recordObj.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
            // 如果组织明细为空，则不保存
            if (!orgCol.isEmpty()) {
                saveObjList.add(recordObj);
            }
        }
        // Nothing was saved, so no dispatch will find a record for its tenant.
        if (saveObjList.isEmpty()) {
            return Collections.emptyMap();
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ctsy_ctrlstrategy_sync",
            saveObjList.toArray(new DynamicObject[0]), OperateOption.create());
        // If the save is not fully successful, an empty map is returned, and every dispatch logs
        // the missing record and sends nothing.
        if (operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            QFilter[] idFilters = {new QFilter("id", "in", successPkIds)};
            DynamicObjectCollection assignSyncRecordCol = QueryServiceHelper.query("ctsy_ctrlstrategy_sync",
                "id,tartenantnumber", idFilters);
            // Saved ids are looked up by target tenant number, which relies on there being at most
            // one saved row per tenant in this batch.
            Map<String, Long> tenantNumber2RecordId = assignSyncRecordCol.stream()
                .collect(Collectors.toMap(obj -> obj.getString("tartenantnumber"), obj -> obj.getLong("id")));
            // The returned map includes every built record; a record whose tenant has no saved row
            // gets no id from the lookup.
            return assignSyncRecordList.stream()
                .collect(Collectors.toMap(AssignSyncRecord::getTenantNumber, syncRecord -> {
                    String tenantNumber = syncRecord.getTenantNumber();
                    syncRecord.setId(tenantNumber2RecordId.get(tenantNumber));
                    return syncRecord;
                }));
        }
        return Collections.emptyMap();
    }

}
