/*
 * Cancels base-data assignments in this tenant as asked by a cross-tenant sync record, then
 * reports the outcome to the group tenant. handleCancelAssign resolves the record's data numbers
 * and target organization numbers to local ids and runs BaseDataCancelAssignService. It reduces
 * the results to success and failure counts and sends a status back. Every report goes through
 * markMasterTenantStatusAfterSync, which first deletes or saves the local sync record and then
 * posts uid, status and remark to the group tenant over HTTP. The entity name is fixed at
 * construction and decides which field holds the data number.
 */
package kd.bos.bd.ctsy.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCancelAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 集团总部跨租户取消分配关系消费类
 */
public class CtsyCancelAssignConsumerService {

    private static final Log LOGGER = LogFactory.getLog(CtsyCancelAssignConsumerService.class);
    /**
     * The first three keys name the connection fields read from the group tenant row, the path is
     * appended to its base URL, the next three are keys of the JSON body, and SYSTEM_TYPE is the
     * resource project for the localized messages.
     */
    private static final String PRO_SERVER_IP = "serverip", PRO_WEB_APP = "web_app", PRO_SERVER_PORT = "serverport", API_MAIN_TENANT_MARK =
        "/kapi/v2/ctsy/base/afterSyncRecordSave", SYNC_STATUS = "syncStatus", DETAIL = "detail", PARAM_MAP = "paramMap", SYSTEM_TYPE =
        "bos-bd-business";

    private static final String BOS_ORG = "bos_org";
    private static final String DATA_ENTRY_ENTITY = "dataentryentity";
    private static final String ORG_ENTRY_ENTITY = "orgentryentity";
    private static final String ORG_NUMBER = "orgnumber";

    private final String entity;
    /**
     * Used both as the filter field and as the selected column in getCancelAssignDataInfo, so a
     * data number is always read from the same path it was matched on.
     */
    private String numberField = "number";

    public CtsyCancelAssignConsumerService(String entity) {
        this.entity = entity;
        // A blank entity keeps the default "number".
        if (StringUtils.isNotBlank(entity) && BaseDataCommonService.isOtherMasterIdType(entity)) {
            this.numberField = "masterid.number";
        }
    }

    private static void markFailAfterAssign(DynamicObject syncRecord, String remark) {
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("同步信息失败，请联系管理员。", "CtsyCancelAssignConsumerService_5", SYSTEM_TYPE);
        } else {
            // Keeps substring(0, 254), so a 300-character remark is stored as 254 characters.
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }

        // Goes through the four-argument overload, so the local sync record is deleted.
        markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> null);
    }

    /**
     * Defaults deleteRecord to true, so every caller except the empty-data branch of
     * handleCancelAssign removes the local sync record.
     */
    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark, CtsyRecordSyncStatus status, Supplier<Map<String, Object>> supplier) {
        markMasterTenantStatusAfterSync(syncRecord, remark, status, supplier, true);
    }

    private static void markMasterTenantStatusAfterSync(DynamicObject syncRecord, String remark, CtsyRecordSyncStatus status, Supplier<Map<String, Object>> supplier, boolean deleteRecord) {
        // The group tenant is the ctsy_tenant row whose tenanttype equals the GROUP type.
        QFilter[] masterTenantFilters = {new QFilter("tenanttype", "=", TenantType.GROUP.getType())};

        DynamicObject masterTenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
        // Without a group tenant only the remark is saved: the status is not changed, nothing is
        // deleted and no request is sent.
        if (null == masterTenant) {
            syncRecord.set("remark", ResManager.loadKDString("主租户不存在。", "CtsyCancelAssignConsumerService_6", SYSTEM_TYPE));
            SaveServiceHelper.save(new DynamicObject[] {syncRecord});
            return;
        }
        String uid = syncRecord.getString("uid");
        // Deletes every ctsy_ctrlstrategy_sync row with this uid; otherwise the record is kept and
        // its status is written to syncStatus.
        if (deleteRecord) {
            // 删除同步数据
            DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync", new QFilter[] {new QFilter("uid", "=", uid)});
        } else {
            syncRecord.set(SYNC_STATUS, status.getStatus());
            SaveServiceHelper.save(new DynamicObject[] {syncRecord});
        }

        // The supplier is evaluated only after the local record is persisted, and every caller
        // here passes one returning null, so detail is always null.
        Map<String, Object> params = buildMapParams(uid, status.getStatus(), remark, supplier.get());
        markMainTenant(masterTenant, params);
    }

    /**
     * Produces {paramMap: {uid, syncStatus, remark, detail}}; a full success gives an empty remark
     * and a null detail.
     */
    private static Map<String, Object> buildMapParams(String uid, String syncStatus, String remark, Map<String, Object> detailedMap) {
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put("uid", uid);
        bodyMsg.put(SYNC_STATUS, syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put(DETAIL, detailedMap);

        Map<String, Object> body = new HashMap<>(1);
        body.put(PARAM_MAP, bodyMsg);
        return body;
    }

    /**
     * 调用主租户接口标识同步任务状态
     *
     * @param masterTenant 主租户
     * @param body 参数
     */
    private static void markMainTenant(DynamicObject masterTenant, Object body) {
        // Every exception is logged and swallowed, including the missing-token KDBizException, so
        // a failed notification never reaches the caller after the local record is already deleted
        // or saved.
        try {
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);

            String serverUrl = StringUtils.isBlank(port) ? String.format("%s%s", server, web) : String.format("%s:%s%s", server, port, web);
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。", "CtsyCancelAssignConsumerService_7", SYSTEM_TYPE), tenantNumber));
            }
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);

            String markUrl = String.join("", serverUrl, API_MAIN_TENANT_MARK);
            String paramStr = SerializationUtils.toJsonString(body);
            LOGGER.info("ctsy tenant cancel assign url " + markUrl + ", param: " + paramStr);

            // The response is only logged and does not change any stored status.
            String result = HttpClientUtils.postjson(markUrl, header, paramStr);
            LOGGER.info("ctsy tenant cancel assign result " + result);
        } catch (Exception e) {
            LOGGER.error("markMainTenant error! ", e);
        }
    }

    /**
     * 消息消费
     *
     * @param syncRecord 同步记录
     */
    public void handleCancelAssign(DynamicObject syncRecord) {

        // A null record is only logged; nothing is reported to the group tenant.
        if (null == syncRecord) {
            LOGGER.error("CtsyCancelAssignConsumerService ERROR, syncRecord is null.");
            return;
        }
        // 分配组织ID
        Long assignOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");
        // key=基础资料ID, value=基础资料编码
        Map<Long, String> dataIdNumMap = getCancelAssignDataInfo(syncRecord, assignOrgId);
        if (dataIdNumMap.isEmpty()) {
            String errorMsg = ResManager.loadKDString("租户中无待取消分配的数据。", "CtsyCancelAssignConsumerService_0", SYSTEM_TYPE);
            LOGGER.error(errorMsg);

            // Unlike the other outcomes, this passes deleteRecord false, so the record stays with
            // FAIL saved in syncStatus.
            markMasterTenantStatusAfterSync(syncRecord, errorMsg, CtsyRecordSyncStatus.FAIL, () -> null, false);

            return;
        }

        // An empty organization set is also a FAIL, but here the record is deleted.
        Map<Long, String> orgIdNumMap = getUseOrgInfo(syncRecord);
        if (orgIdNumMap.isEmpty()) {
            String errorMsg = ResManager.loadKDString("租户中无待取消分配的目标组织。", "CtsyCancelAssignConsumerService_1", SYSTEM_TYPE);
            LOGGER.error(errorMsg);

            markMasterTenantStatusAfterSync(syncRecord, errorMsg, CtsyRecordSyncStatus.FAIL, () -> null);
            return;
        }

        // The service receives copies of the key sets rather than the map views.
        Set<Long> dataIds = new HashSet<>(dataIdNumMap.keySet());
        Set<Long> orgIds = new HashSet<>(orgIdNumMap.keySet());

        // 执行取消分配，并回写同步状态到集团总部
        BaseDataCancelAssignService service = new BaseDataCancelAssignService(this.entity, this.entity, assignOrgId, dataIds, orgIds) {
            // The override makes the per-organization permission check always pass.
            @Override
            protected boolean permValidate(String entity, String appId, Long orgId) {
                return true;
            }
        };
        List<CancelAssignResult> cancelAssignResults = service.cancelAssign();

        // Error messages are concatenated with no separator, and failed data ids go into a set, so
        // several failed results for one id count once.
        StringBuilder errorMsgSbd = new StringBuilder();
        Set<Long> errorDataIds = new HashSet<>(cancelAssignResults.size());
        for (CancelAssignResult cancelAssignResult : cancelAssignResults) {
            if (!cancelAssignResult.isSuccess()) {
                errorMsgSbd.append(cancelAssignResult.getErrorMsg());
                errorDataIds.add(cancelAssignResult.getDataId());
            }
        }
        // With 5 data ids and failed results for ids 2, 4 and 4 again, failSize is 2 and
        // successSize is 3.
        long failSize = errorDataIds.size();
        long successSize = dataIds.size() - errorDataIds.size();

        handleCancelAssignResult(syncRecord, errorMsgSbd, failSize, successSize);
    }

    private static void handleCancelAssignResult(DynamicObject syncRecord, StringBuilder errorMsgSbd, long failSize, long successSize) {
        // There are three outcomes: no failure gives SUCCESS with an empty remark, all failures
        // give FAIL with the joined messages, and a mix gives FAIL with a count summary ("3
        // succeeded, 2 failed" in the example above).
        if (failSize == 0) {
            markMasterTenantStatusAfterSync(syncRecord, "", CtsyRecordSyncStatus.SUCCESS, () -> null);
        } else {
            if (successSize == 0) {
                markFailAfterAssign(syncRecord, errorMsgSbd.toString());
                return;
            }
            String remark = String.format(ResManager.loadKDString("同步取消分配关系，成功%1$s条，失败%2$s条，更详细信息可以到子租户的管控日志中查看。", "CtsyCancelAssignConsumerService_2", SYSTEM_TYPE), successSize, failSize);

            markMasterTenantStatusAfterSync(syncRecord, remark, CtsyRecordSyncStatus.FAIL, () -> null);
        }
    }

    /**
     * 获取有效组织数据
     *
     * @param syncRecord 同步记录
     * @return key = 组织ID; value = 组织编码
     */
    private Map<Long, String> getUseOrgInfo(DynamicObject syncRecord) {

        // 组织数据
        DynamicObjectCollection orgEntry = syncRecord.getDynamicObjectCollection(ORG_ENTRY_ENTITY);
        // Organization numbers are deduplicated, and numbers with no row in bos_org are dropped,
        // so the map can be smaller than the entry.
        Set<String> numbers = new HashSet<>(orgEntry.size());
        orgEntry.forEach(o -> numbers.add(o.getString(ORG_NUMBER)));

        // Only the number condition is applied; no status or type filter is added.
        QFilter[] filters = {new QFilter("number", "in", numbers)};
        Map<Long, String> id2NumMap = new HashMap<>(16);

        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), BOS_ORG, this.getSelectField("id", "number"), filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString("number")));
        }
        return id2NumMap;
    }

    /**
     * 获取待取消分配的数据
     *
     * @param syncRecord 同步记录
     * @param assignOrgId 分配组织Id
     * @return key=基础资料ID, value=基础资料编码
     */
    private Map<Long, String> getCancelAssignDataInfo(DynamicObject syncRecord, Long assignOrgId) {

        // 待取消分配的基础资料数据
        DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
        // Entry numbers are matched against numberField of the entity, which is "masterid.number"
        // for the master-id types.
        Set<String> numbers = new HashSet<>(dataEntry.size());
        dataEntry.forEach(o -> numbers.add(o.getString("number")));

        // The second filter, from BaseDataServiceHelper.getBaseDataFilter, keeps only rows
        // matching the assigning organization for this entity; a number with no such row is left
        // out, and an empty result makes handleCancelAssign report FAIL.
        QFilter[] filters = {new QFilter(this.numberField, "in", numbers), BaseDataServiceHelper.getBaseDataFilter(this.entity, assignOrgId)};
        Map<Long, String> id2NumMap = new HashMap<>(16);

        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entity, this.getSelectField("id", this.numberField), filters)) {
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(this.numberField)));
        }
        return id2NumMap;
    }

    /**
     * 获取查询字段
     *
     * @param props 属性
     * @return 查询字段
     */
    private String getSelectField(String... props) {
        // Null or no arguments yield ""; otherwise ("id", "masterid.number") gives
        // "id,masterid.number".
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

}
