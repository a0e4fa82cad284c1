/*
 * Applies individualization to base data listed in a control-strategy sync record and reports the
 * outcome to the master tenant, the tenant whose type is GROUP. A record is first turned into an
 * IndividualizedSyncRecord, whose data ids come from matching its entry numbers against base data
 * visible to the operating org. handleIndividualize runs the individualization, deletes the local
 * ctsy_ctrlstrategy_sync rows for the uid and posts either success or a failure summary keyed by
 * data number. compensateIndividualize does the same work but reports nothing. Reporting builds a
 * nested JSON body, fetches an access token and posts it, logging any error instead of rethrowing
 * it.
 */
package kd.bos.bd.ctsy.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.IndividualizedSyncRecord;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.IndividualizeService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 * 消费者的辅助类，用于执行个性化操作。
 */
public class CtsyIndividualizeConsumerService {

    private static final Log LOGGER = LogFactory.getLog(CtsyIndividualizeConsumerService.class);

    /**
     * 其他主数据类型的基础资料编号字段
     */
    private static final String MASTER_ID_NUMBER = "masterid.number";

    /**
     * 主租户服务器的IP
     */
    private static final String PRO_SERVER_IP = "serverip";
    /**
     * 主租户服务器的web应用名
     */
    private static final String PRO_WEB_APP = "web_app";

    /**
     * 主租户服务器的端口
     */
    private static final String PRO_SERVER_PORT = "serverport";

    /**
     * Path appended to the master tenant's server URL when posting the sync result.
     */
    private static final String API_MAIN_TENANT_MARK = "/kapi/v2/ctsy/base/afterSyncRecordSave";

    /**
     * Handles one sync record end to end. Every path that reaches individualization or finds no
     * data sends one status report to the master tenant.
     */
    public void handleIndividualize(DynamicObject record) {
        if (null == record) {
            return;
        }

        // Resolving the record also queries base data, so dataIds holds only ids that exist and
        // pass the org filter, not every number in the entry.
        IndividualizedSyncRecord syncRecord = convertToIndividualizedSyncRecord(record);
        String uid = syncRecord.getUid();
        Set<Long> dataIds = syncRecord.getDataIds();
        // When no entry number matches visible data, the local record is saved with FAIL status.
        // The master tenant is told, and the sync rows are not deleted on this path.
        if (CollectionUtils.isEmpty(dataIds)) {
            //无可个性化的数据，回传失败信息给主租户
            record.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
            SaveServiceHelper.save(new DynamicObject[]{record});
            markFailAfterIndividualize(uid, ResManager.loadKDString("\u7ec4\u7ec7\u4e0b\u4e0d\u5b58\u5728\u53ef\u4ee5\u4e2a\u6027\u5316\u7684\u6570\u636e\u3002",
                    "CtsyIndividualizeConsumerService_5", "bos-bd-business"));
            return;
        }

        String entityId = syncRecord.getEntityId();
        Long useOrgId = syncRecord.getUseOrgId();
        // The anonymous subclass wraps the inherited call in a method on the new instance, so it
        // can be called inline. Rights checks are skipped.
        BaseDataResponse response = new IndividualizeService(entityId) {
            private BaseDataResponse individualize() {
                return super.individualizeNotVerifyingRights(useOrgId, dataIds, entityId);
            }
        }.individualize();

        // Local sync rows for this uid are removed whatever the individualization outcome, before
        // the master tenant is told.
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync", new QFilter[]{
                new QFilter("uid", "=", uid)
        });
        // Success needs both a successful response and an empty result map. A non-empty result
        // means some items failed even though the call itself succeeded.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            markMasterTenantStatusAfterSync(uid, "", CtsyRecordSyncStatus.SUCCESS, () -> null);
        } else {
            // Entities of the other master-id type keep their number under masterid, so the
            // selected and mapped field changes with the entity.
            String numPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? MASTER_ID_NUMBER : "number";
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "in", dataIds),
                    BaseDataServiceHelper.getBaseDataFilter(entityId, useOrgId)
            };
            // Maps each individualized id back to its number so failure details can be reported by
            // number, which the master tenant can match.
            Map<Long, String> id2NumMap = new HashMap<>(dataIds.size());
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId,
                    FieldPropUtils.getSelectField("id", numPro), filters)) {
                ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(numPro)));
            }
            // Routed to the overload that reads the response for errors and per-item failures.
            markFailAfterIndividualize(uid, response, id2NumMap);
        }
    }

    /**
     * Same individualization and cleanup as handleIndividualize, but the response is ignored and
     * nothing is sent to the master tenant. Empty data returns without deleting the sync rows.
     */
    public void compensateIndividualize(DynamicObject record) {
        if (null == record) {
            return;
        }

        IndividualizedSyncRecord syncRecord = convertToIndividualizedSyncRecord(record);
        Set<Long> dataIds = syncRecord.getDataIds();
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }

        new IndividualizeService(syncRecord.getEntityId()) {
            private void individualize() {
                super.individualizeNotVerifyingRights(syncRecord.getUseOrgId(), dataIds,
                        syncRecord.getEntityId());
            }
        }.individualize();

        String uid = syncRecord.getUid();
        DeleteServiceHelper.delete("ctsy_ctrlstrategy_sync", new QFilter[]{
                new QFilter("uid", "=", uid)
        });
    }

    /**
     * Sends one status report to the master tenant. If no tenant of GROUP type exists, it returns
     * quietly and sends nothing.
     */
    private void markMasterTenantStatusAfterSync(String uid, String remark, CtsyRecordSyncStatus status,
                                                 Supplier<Map<String, Object>> supplier) {
        // 获取主租户信息
        QFilter[] masterTenantFilters = new QFilter[]{
                new QFilter("tenanttype", "=", TenantType.GROUP.getType())
        };
        DynamicObject masterTenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
        if (null == masterTenant) {
            return;
        }
        // The supplier is called only after the master tenant is found, so the detail map is built
        // only when it will be sent. A supplier returning null gives a null detail entry.
        Map<String, Object> params = buildMapParams(uid, status.getStatus(), remark, supplier.get());
        markMainTenant(masterTenant, params);
    }

    /**
     * 标记主账户同步任务信息
     *
     * @param masterTenant 主账户
     * @param body         参数信息
     */
    private void markMainTenant(DynamicObject masterTenant, Object body) {
        //向主租户回传同步结果
        try {
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);
            String serverUrl = StringUtils.isBlank(port) ? String.format("%s%s", server, web) : String.format("%s:%s%s", server, port, web);
            // The token is requested from the same base URL that the mark request will use.
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("\u83b7\u53d6\u4e0d\u5230\u79df\u6237\u201c%s\u201d\u7684access_token\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                        "CtsyIndividualizeConsumerService_0", "bos-bd-business"), tenantNumber));
            }
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            String markUrl = String.join("", serverUrl, API_MAIN_TENANT_MARK);

            String paramStr = SerializationUtils.toJsonString(body);
            LOGGER.debug("ctsy tenant assign url " + markUrl + ", param " + paramStr);
            // The response text is only logged; the caller is not told whether the master tenant
            // accepted the status.
            String result = HttpClientUtils.postjson(markUrl, header, paramStr);
            LOGGER.debug("ctsy tenant assign result " + result);
        } catch (Exception e) {
            LOGGER.error("markMainTenant error! ", e);
        }
    }

    /**
     * Produces the body {"paramMap": {"uid", "syncStatus", "remark", "detail"}} expected by the
     * mark endpoint.
     */
    private Map<String, Object> buildMapParams(String uid, String syncStatus, String remark, Map<String, Object> detailedMap) {
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put("uid", uid);
        bodyMsg.put("syncStatus", syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put("detail", detailedMap);
        Map<String, Object> body = new HashMap<>(1);
        body.put("paramMap", bodyMsg);
        return body;
    }

    /**
     * 标记主租户的同步记录信息.
     *
     * @param uid          标识，用于唯一性识别.主租户的同步记录
     * @param response     个性化执行结果
     * @param dataIdNumMap 数据id与编号的映射
     */
    private void markFailAfterIndividualize(String uid, BaseDataResponse response, Map<Long, String> dataIdNumMap) {
        // A failed call falls back to the remark-only overload using the error message, so no
        // per-number details are sent.
        if (!response.isSuccess()) {
            markFailAfterIndividualize(uid, response.getErrorMsg());
        } else {
            Map<Long, Map<Long, String>> result = response.getResult();
            // The count in the remark is the number of result entries, or 0 when the result is
            // null.
            String remark = String.format(
                    ResManager.loadKDString(
                            "\u540c\u6b65\u5206\u914d\u5173\u7cfb\u5931\u8d25\u6570\u636e\u6d89\u53ca%s\u6761\uff0c\u66f4\u8be6\u7ec6\u4fe1\u606f\u53ef\u4ee5\u5230\u5b50\u79df\u6237\u7684\u7ba1\u63a7\u65e5\u5fd7\u4e2d\u67e5\u770b\u3002",
                            "CtsyIndividualizeConsumerService_1", "bos-bd-business"),
                    null == result ? 0 : result.size()
            );
            // Detail keys are data numbers from dataIdNumMap, looked up by the result's outer key.
            markMasterTenantStatusAfterSync(uid, remark, CtsyRecordSyncStatus.FAIL, () -> {
                Map<String, Object> detailedMap = new HashMap<>(16);

                if (CollectionUtils.isEmpty(result)) {
                    return detailedMap;
                }

                for (Map.Entry<Long, Map<Long, String>> entry : result.entrySet()) {
                    String dataNumber = dataIdNumMap.get(entry.getKey());
                    Map<Long, String> value = entry.getValue();
                    // An entry with no inner messages is reported with a generic business-check
                    // message.
                    if (CollectionUtils.isEmpty(value)) {
                        detailedMap.put(dataNumber, ResManager.loadKDString("\u6267\u884c\u4e2a\u6027\u5316\u65f6\uff0c\u4e1a\u52a1\u6821\u9a8c\u5931\u8d25\u3002",
                                "CtsyIndividualizeConsumerService_2", "bos-bd-business"));
                        continue;
                    }
                    // Only the first inner message is used. Any further messages for the same data
                    // item are dropped.
                    Map.Entry<Long, String> next = value.entrySet().iterator().next();
                    detailedMap.put(dataNumber, String.format(ResManager.loadKDString("\u6267\u884c\u4e2a\u6027\u5316\u5931\u8d25\uff0c\u539f\u56e0\uff1a%s\u3002",
                            "CtsyIndividualizeConsumerService_3", "bos-bd-business"), next.getValue()));
                }
                return detailedMap;
            });
        }
    }

    /**
     * A blank remark is replaced with a generic localized message. A long remark is shortened
     * before it is sent.
     */
    private void markFailAfterIndividualize(String uid, String remark) {
        if (StringUtils.isBlank(remark)) {
            remark = ResManager.loadKDString("\u540c\u6b65\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "CtsyIndividualizeConsumerService_4",
                    "bos-bd-business");
        } else {
            int descLength = 255;
            if (remark.length() > descLength) {
                remark = remark.substring(0, descLength - 1);
            }
        }
        markMasterTenantStatusAfterSync(uid, remark, CtsyRecordSyncStatus.FAIL, () -> null);
    }

    /**
     * Copies the scalar fields of the sync record object. The data ids come from querying base
     * data, not from the record itself.
     */
    private IndividualizedSyncRecord convertToIndividualizedSyncRecord(DynamicObject syncRecordObj) {
        IndividualizedSyncRecord syncRecord = new IndividualizedSyncRecord();
        syncRecord.setId(syncRecordObj.getLong("id"));
        syncRecord.setUid(syncRecordObj.getString("uid"));
        // oporgid becomes the use org, which later limits the base data filter and the
        // individualization.
        syncRecord.setUseOrgId(AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecordObj,
                "oporgid"));
        syncRecord.setAppId(syncRecordObj.getString("appid"));
        syncRecord.setEntityId(syncRecordObj.getString("entityid"));
        syncRecord.setTenantNumber(syncRecordObj.getString("tartenantnumber"));

        Map<Long, String> id2NumberMap = this.getDataNumberMapFromSyncRecordObj(syncRecordObj,
                syncRecord.getEntityId(), syncRecord.getUseOrgId());
        // The key set of a Map is used directly. An empty entry gives an empty set, which makes
        // both callers stop early.
        syncRecord.setDataIds(id2NumberMap.keySet());
        return syncRecord;
    }

    /**
     * Collects distinct numbers from dataentryentity and queries the entity for rows matching
     * those numbers and visible to assignOrgId. It returns id to number for each row found.
     */
    private Map<Long, String> getDataNumberMapFromSyncRecordObj(DynamicObject syncRecord, String entityId, Long assignOrgId) {
        DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection("dataentryentity");
        if (dataEntry.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<String> numbers = new HashSet<>(dataEntry.size());
        // Using a set removes duplicate numbers in the entry before the IN filter.
        dataEntry.forEach(o -> numbers.add(o.getString("number")));

        String numPro = BaseDataCommonService.isOtherMasterIdType(entityId) ? MASTER_ID_NUMBER : "number";
        QFilter[] filters = new QFilter[]{
                new QFilter(numPro, "in", numbers),
                BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)
        };
        Map<Long, String> id2NumMap = new HashMap<>(dataEntry.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entityId,
                FieldPropUtils.getSelectField("id", numPro), filters)) {
            // If one number matches several rows, each id is kept with the same number. Numbers
            // with no match are left out.
            ds.forEach(row -> id2NumMap.put(row.getLong("id"), row.getString(numPro)));
        }
        return id2NumMap;
    }
}
