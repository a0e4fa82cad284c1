/*
 * Applies an assign sync record in a sub-tenant and reports the outcome to the group tenant.
 * handleAssign turns the record's data numbers and organization numbers into ids, runs the
 * assignment through AssignService and then marks the result. markMasterTenantStatusAfterSync
 * deletes the sync record or stores its status, and markMainTenant posts uid, status, remark and
 * per-data detail to the group tenant over HTTP. The static fail marker also serves the message
 * consumer for every operation type, and compensateAssign reruns an assignment with no status
 * reporting.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

public class CtsyAssignConsumerService {

    private static final Log LOGGER = LogFactory.getLog(CtsyAssignConsumerService.class);

    /**
     * Field keys on the group tenant row that together make up its base URL.
     */
    private static final String PRO_SERVER_IP = "serverip";
    private static final String PRO_WEB_APP = "web_app";
    private static final String PRO_SERVER_PORT = "serverport";

    /**
     * Path appended to the group tenant's base URL for the status callback.
     */
    private static final String API_MAIN_TENANT_MARK = "/kapi/v2/ctsy/base/afterSyncRecordSave";

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private String entity;

    /**
     * Field that holds data numbers in both the query filter and the result rows; the constructor
     * switches it for entities with third-party master ids.
     */
    private String numberField = "number";

    public CtsyAssignConsumerService(String entity) {
        this.entity = entity;

        // 如果是第三方id基础资料, number字段取masterid.number
        if (StringUtils.isNotBlank(entity) && BaseDataCommonService.isOtherMasterIdType(entity)) {
            this.numberField = "masterid.number";
        }
    }

    /**
     * 处理同步失败的情况：处理同步记录并通知主租户
     * 
     * @param syncRecord 主数据同步记录
     * @param remark 备注信息
     */
    public static void markFailAfterAssign(DynamicObject syncRecord, String remark) {
        // A blank remark gets a default message, and a longer one is cut to fit 255 characters;
        // for example, a 300-character remark keeps only its first 254.
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("同步信息失败，请联系管理员。", "CtsyAssignConsumerService_5", SYSTEM_TYPE, new Object[0]);
        } else {
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }

        // The supplier returns null, so the notice carries no detail, and the record is deleted
        // rather than kept.
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> null);
    }

    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark,
        CtsyRecordSyncStatus status, Supplier<Map<String, Object>> supplier) {
        markMasterTenantStatusAfterSync(syncRecord, remark, status, supplier, true);
    }

    /**
     * 同步结束后删除子租户同步记录或修改其状态，最后通知主租户相应的状态
     *
     * @param syncRecord 子租户分配记录
     * @param status 当前子租户分配记录状态
     * @param remark 错误信息
     */
    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark,
        CtsyRecordSyncStatus status, Supplier<Map<String, Object>> supplier, boolean deleteRecord) {

        // The group tenant is the tenant row whose type is GROUP. Without one, nothing is deleted
        // and nothing is sent; only a remark is saved on the record, so its status field stays as
        // it was.
        QFilter[] masterTenantFilters = new QFilter[] {
            new QFilter(CtsyParam.TENANT_TYPE, QCP.equals, TenantType.GROUP.getType())};
        DynamicObject masterTenant =
            BusinessDataServiceHelper.loadSingle(CtsyParam.CTSY_TENANT, masterTenantFilters);
        if (null == masterTenant) {
            syncRecord.set(CtsyParam.REMARK,
                ResManager.loadKDString("主租户不存在。", "CtsyAssignConsumerService_6", SYSTEM_TYPE, new Object[0]));
            SaveServiceHelper.save(new DynamicObject[] {syncRecord});
            return;
        }

        String uid = syncRecord.getString(CtsyParam.UID);
        // Deleting goes by uid, so every sync row with that uid is removed; keeping the record
        // instead writes the status onto it and saves it.
        if (deleteRecord) {
            DeleteServiceHelper.delete(CtsyParam.CTSY_CTRL_STRATEGY_SYNC_ENTITY,
                new QFilter[] {new QFilter(CtsyParam.UID, QCP.equals, uid)});
        } else {
            syncRecord.set(CtsyParam.SYNC_STATUS, status.getStatus());
            SaveServiceHelper.save(new DynamicObject[] {syncRecord});
        }

        // The supplier is called only here, after the record is stored or deleted, so detail is
        // built only when a group tenant exists.
        Map<String, Object> params = buildMapParams(uid, status.getStatus(), remark, supplier.get());

        markMainTenant(masterTenant, params);
    }

    private static Map<String, Object> buildMapParams(String uid, String syncStatus, String remark,
        Map<String, Object> detailedMap) {

        // The body is one paramMap entry holding uid, syncStatus, remark and detail, and detail is
        // null when the supplier gives nothing.
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put("uid", uid);
        bodyMsg.put("syncStatus", syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put("detail", detailedMap);
        Map<String, Object> body = new HashMap<>(1);
        body.put("paramMap", bodyMsg);
        return body;
    }

    private static void markMainTenant(DynamicObject masterTenant, Object body) {

        try {
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);
            String serverUrl = StringUtils.isBlank(port) ? String.format("%s%s", server, web)
                : String.format("%s:%s%s", server, port, web);
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);

            // A null token ends the call through this exception, which the catch below logs.
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(
                    String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyAssignConsumerService_7", SYSTEM_TYPE, new Object[0]), tenantNumber));
            }

            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);

            String markUrl = String.join("", serverUrl, API_MAIN_TENANT_MARK);
            String paramStr = SerializationUtils.toJsonString(body);
            LOGGER.debug("ctsy tenant assign url " + markUrl + ", param:" + paramStr);
            String result = HttpClientUtils.postjson(markUrl, header, paramStr);
            LOGGER.debug("ctsy tenant assign result: " + result);
        } catch (Exception e) {
            LOGGER.error("markMainTenant error! ", e);
        }
    }


    public void handleAssign(DynamicObject syncRecord) {
        // The operating org id both narrows which data rows the lookup can see and is the org the
        // assignment runs from.
        Long assignOrgId =
            AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, CtsyParam.OP_ORG_ID);
        // 待执行分配数据的 ID : Key
        // 待执行分配数据的编码 : Value
        Map<Long, String> dataIdNumMap = getAssignDataInfo(syncRecord, assignOrgId);

        // When no data matches, the record is kept with FAIL status instead of being deleted; the
        // empty-organization case below deletes it.
        if (dataIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord,
                ResManager.loadKDString("租户中无待分配的数据。", "CtsyAssignConsumerService_0", SYSTEM_TYPE, new Object[0]),
                CtsyRecordSyncStatus.FAIL, () -> null,
                false);
            return;
        }

        // 分配到的组织 ID : Key
        // 分配到的组织编码 : Value
        Map<Long, String> orgIdNumMap = getUseOrgInfo(syncRecord);
        if (orgIdNumMap.isEmpty()) {
            markMasterTenantStatusAfterSync(syncRecord,
                ResManager.loadKDString("租户中无待分配的目标组织。", "CtsyAssignConsumerService_1", SYSTEM_TYPE, new Object[0]),
                CtsyRecordSyncStatus.FAIL, () -> null);
            return;
        }

        // 执行分配
        BaseDataResponse response = execute(syncRecord, assignOrgId, dataIdNumMap, orgIdNumMap);

        // Success needs both a successful response and an empty result map; a successful response
        // that still lists per-data failures goes to the fail marker.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            // 分配时完全执行成功，直接删除同步记录
            markMasterTenantStatusAfterSync(syncRecord, "", CtsyRecordSyncStatus.SUCCESS, () -> null);
        } else {
            markFailAfterAssign(syncRecord, response, dataIdNumMap, orgIdNumMap);
        }
    }

    /**
     * 补偿分配时的操作
     *
     * @param syncRecord 分配记录
     */
    public void compensateAssign(DynamicObject syncRecord) {
        // Unlike handleAssign, this never writes a status or notifies the group tenant, and it
        // ignores the assignment response; a null record or an empty lookup simply returns.
        if (null == syncRecord) {
            return;
        }
        Long assignOrgId =
            AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, CtsyParam.OP_ORG_ID);
        Map<Long, String> dataIdNumMap = getAssignDataInfo(syncRecord, assignOrgId);
        if (dataIdNumMap.isEmpty()) {
            return;
        }

        Map<Long, String> orgIdNumMap = getUseOrgInfo(syncRecord);

        if (orgIdNumMap.isEmpty()) {
            return;
        }

        // 分配
        execute(syncRecord, assignOrgId, dataIdNumMap, orgIdNumMap);
    }

    private BaseDataResponse execute(DynamicObject syncRecord, Long assignOrgId,
        Map<Long, String> dataIdNumMap, Map<Long, String> orgIdNumMap) {
        // An anonymous AssignService subclass for the entity reaches the inherited assign through
        // super; the key sets are copied into new sets so the assignment does not hold the maps'
        // key views.
        return new AssignService(entity) {
            private BaseDataResponse executeAssign(Long assignOrgId) {
                String appId = syncRecord.getString(CtsyParam.APP_ID);
                Set<Long> dataIds = new HashSet<>(dataIdNumMap.keySet());
                Set<Long> orgIds = new HashSet<>(orgIdNumMap.keySet());
                return super.assign(assignOrgId, appId, dataIds, orgIds);
            }
        }.executeAssign(assignOrgId);
    }

    private Map<Long, String> getUseOrgInfo(DynamicObject syncRecord) {
        DynamicObjectCollection orgEntry =
            syncRecord.getDynamicObjectCollection(CtsyParam.ORG_ENTRY_ENTITY);
        // Organization numbers go into a set, so duplicates collapse, and are resolved against
        // bos_org by number; a number with no organization is simply absent from the map.
        Set<String> numbers = new HashSet<>(orgEntry.size());
        orgEntry.forEach(o -> numbers.add(o.getString("orgnumber")));
        QFilter[] filters = new QFilter[] {new QFilter("number", QCP.in, numbers)};
        Map<Long, String> id2NumMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org", "id, number", filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString("number")));
        }
        return id2NumMap;
    }

    private Map<Long, String> getAssignDataInfo(DynamicObject syncRecord, Long assignOrgId) {
        DynamicObjectCollection dataEntry =
            syncRecord.getDynamicObjectCollection(CtsyParam.DATA_ENTRY_ENTITY);
        Set<String> numbers = new HashSet<>(dataEntry.size());
        // Data numbers are matched on numberField and narrowed by the base data filter for the
        // entity and operating org, so rows not visible to that org drop out and the map may hold
        // fewer entries than the record lists.
        dataEntry.forEach(o -> numbers.add(o.getString("number")));

        QFilter[] filters = new QFilter[] {new QFilter(numberField, QCP.in, numbers),
                BaseDataServiceHelper.getBaseDataFilter(entity, assignOrgId)};

        Map<Long, String> id2NumMap = new HashMap<>(16);
        try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), entity, "id, " + numberField, filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(numberField)));
        }
        return id2NumMap;
    }

    private void markFailAfterAssign(DynamicObject syncRecord, BaseDataResponse response,
        Map<Long, String> dataIdNumMap, Map<Long, String> orgIdNumMap) {

        // A failed response passes its error message to the static marker, which also handles
        // blank or overlong messages.
        if (!response.isSuccess()) {
            markFailAfterAssign(syncRecord, response.getErrorMsg());
            return;
        }

        Map<Long, Map<Long, String>> result = response.getResult();
        // The count is the number of data ids in the result map, or zero when the map is null.
        String remark = String.format(
            ResManager.loadKDString("同步分配关系失败数据涉及%s条，更详细信息可以到子租户的管控日志中查看。",
                "CtsyAssignConsumerService_2", SYSTEM_TYPE, new Object[0]),
            null == result ? 0 : result.size());
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> {
            Map<String, Object> detailedMap = new HashMap<>(16);
            if (CollectionUtils.isEmpty(result)) {
                return detailedMap;
            }
            // Result keys are data ids and inner keys are org ids, and both are turned back into
            // numbers through the lookup maps; for example, {101: {201: reason}} with 101 as D01
            // and 201 as O01 gives D01 mapped to an "assigning to organization [O01] failed"
            // message carrying that reason.
            for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                String dataNumber = dataIdNumMap.get(entry.getKey());
                Map<Long, String> value = entry.getValue();
                if (CollectionUtils.isEmpty(value)) {
                    detailedMap.put(dataNumber,
                        ResManager.loadKDString("执行分配时，业务校验失败。", "CtsyAssignConsumerService_3", SYSTEM_TYPE, new Object[0]));
                    continue;
                }

                // Only the first failing organization of each data row is reported, even when
                // several failed.
                Map.Entry<Long, String> next = value.entrySet().iterator().next();
                detailedMap.put(dataNumber,
                        String.format(ResManager.loadKDString("分配给组织[%1$s]失败，原因：%2$s。", "CtsyAssignConsumerService_4", SYSTEM_TYPE,
                                new Object[0]), orgIdNumMap.get(next.getKey()), next.getValue()));
            }
            return detailedMap;
        });
    }
}
