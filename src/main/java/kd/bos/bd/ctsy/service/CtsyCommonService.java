/*
 * Shared helpers for cross-tenant data-domain control. They mark a sync record as failed, decide
 * whether the current account is the group tenant or an enabled sub-tenant, check required
 * arguments, group business organizations by owning tenant, and report a sync result to the group
 * tenant. Tenant identity always comes from comparing RequestContext's account id with the
 * accountid field of ctsy_tenant records. markMainTenant builds the group tenant's base URL from
 * its server, port and web-app fields, gets an access token through CtsyUtils, and posts a JSON
 * body built by buildMapParams. Every failure there is logged rather than thrown. The protected
 * constants are meant for subclasses that call the other ctsy endpoints.
 */
package kd.bos.bd.ctsy.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.TenantType;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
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
 * 跨租户数据域管控 共用服务类
 */
public class CtsyCommonService {

    private static final Log LOGGER = LogFactory.getLog(CtsyCommonService.class );

    protected static final String SERVER_IP = "serverip";
    protected static final String SERVER_PORT = "serverport";
    protected static final String WEB_APP = "web_app";
    protected static final String CONTENT_TYPE = "Content-Type";
    protected static final String ACCESS_TOKEN = "accesstoken";
    protected static final String APPLICATION_JSON = "application/json";
    protected static final String CTSY_TENANT_ASSIGN_SYNC_API = "/kapi/v2/ctsy/base/assign";
    protected static final String CTSY_TENANT_CANCEL_ASSIGN_SYNC_API = "/kapi/v2/ctsy/base/cancel/assign";
    protected static final String CTSY_TENANT_INDIVIDUALIZE_SYNC_API = "/kapi/v2/ctsy/base/individualize";
    protected static final String CTSY_TENANT_CHANGE_MANAGE_RIGHT_SYNC_API = "/kapi/v2/ctsy/base/changeManageRight";
    protected static final String SAVE = "save";
    /**
     * Read from system properties, so a JVM setting overrides these; 3_000 and 30_000 apply only
     * when the property is absent or not an integer.
     */
    protected static int defaultConnectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 3_000);
    protected static int defaultReadTimeout = Integer.getInteger("httpclient.readTimeout", 30_000);

    protected static final String ENTITY_ID = "entityid";
    protected static final String OP_ORG_ID = "oporgid";
    protected static final String APP_ID = "appid";
    protected static final String DATA_ENTRY_ENTITY = "dataentryentity";
    protected static final String ORG_ENTRY_ENTITY = "orgentryentity";
    protected static final String DATA_ID = "dataid";
    protected static final String ORG_ID = "orgid";
    protected static final String ORG_NUMBER = "orgnumber";
    protected static final String UID = "uid";
    protected static final String ENTITY_BOS_ORG = "bos_org";
    protected static final String TARGET_TENANT_NUMBER = "tartenantnumber";
    private static final String ACCOUNT_ID = "accountid";
    private static final String TENANT_ID = "tenantid";
    private static final String TYPE = "type";
    private static final String TYPE_BUSINESS_UNIT = "1";
    private static final String PRO_SERVER_IP = "serverip";
    private static final String PRO_WEB_APP = "web_app";
    private static final String PRO_SERVER_PORT = "serverport";
    private static final String API_MAIN_TENANT_MARK = "/kapi/v2/ctsy/base/afterSyncRecordSave";
    private static final String DETAIL = "detail";
    protected static final String PARAM_MAP = "paramMap";
    private static final String SYNC_STATUS = "syncStatus";

    /**
     * 标记本次同步工单为失败
     * @param syncRecordId 同步号
     * @param remark 失败原因
     */
    protected static void markSyncFail(long syncRecordId, String remark) {
        // The whole sync record is loaded by id, its status and remark are overwritten, and it is
        // persisted through the save operation of ctsy_ctrlstrategy_sync with default options
        // rather than a direct column update.
        DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
        syncRecord.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
        syncRecord.set("remark", remark);
        OperationServiceHelper.executeOperate(SAVE, "ctsy_ctrlstrategy_sync", new DynamicObject[]{syncRecord}, OperateOption.create());
    }

    /**
     * 判断当前租户是否是集团租户
     * @param tenantMap : 租户对象材料集合
     * @return : true -> 当前租户是集团租户
     */
    protected static boolean ifCurrentTenantIsMaster(Map<Object, DynamicObject> tenantMap) {
        // The first tenant whose tenanttype equals the group type is taken. An empty or null map
        // yields null, and so does a map with no group tenant, which makes the method return
        // false.
        DynamicObject masterTenant = CollectionUtils.isEmpty(tenantMap) ? null : tenantMap.values().stream()
                .filter(tenant -> TenantType.GROUP.getType().equals(tenant.getString("tenanttype")))
                .findFirst().orElse(null);
        String accountId = RequestContext.get().getAccountId();
        // The stored accountid object is compared with the String account id by equals. A missing
        // accountid on the group tenant also gives false.
        return null != masterTenant && null != masterTenant.get(ACCOUNT_ID) && masterTenant.get(ACCOUNT_ID).equals(accountId);
    }

    /**
     * 验证参数是否为空
     * @param entityId 实体标识
     * @param assignOrgId 分配组织
     * @param dataIds 数据标识集合
     * @param orgIds 组织标识集合
     * @return true：为空
     */
    protected boolean validateParamIsEmpty(String entityId, Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds) {
        if (null == entityId) {
            LOGGER.info("entityId is null.");
            return true;
        }
        // Zero is rejected the same as null, so an org id of 0L counts as empty.
        if (null == assignOrgId || assignOrgId.equals(0L)) {
            LOGGER.info("assignOrgId is null.");
            return true;
        }
        // Checks run in order and stop at the first empty argument, so only that argument is
        // logged.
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
     * 验证参数是否为空
     * @param entityId 实体标识
     * @param useOrgId 使用组织
     * @param dataIds 数据标识集合
     * @return true：为空
     */
    protected boolean validateParamIsEmpty(String entityId, Long useOrgId, Set<Long> dataIds) {
        if (null == entityId) {
            LOGGER.info("entityId is null.");
            return true;
        }
        if (null == useOrgId || useOrgId.equals(0L)) {
            LOGGER.info("useOrgId is null.");
            return true;
        }
        if (CollectionUtils.isEmpty(dataIds)) {
            LOGGER.info("dataIds is empty.");
            return true;
        }
        return false;
    }

    /**
     * 获取业务组织的归属租户
     * @param allOrgId2Number 所有组织信息
     * @param orgIds 业务组织标识集合
     * @param tenantId2NumberMap 所有租户信息
     * @return k:租户编码，v：业务组织编码集合
     */
    protected Map<String, Set<String>> getTenantOrgRelationship(Map<Long, String> allOrgId2Number, Set<Long> orgIds,
                                                                Map<Long, String> tenantId2NumberMap) {
        // Only relation rows for the requested orgs whose type is "1" (TYPE_BUSINESS_UNIT) are
        // read from ctsy_tenantorgrelation.
        QFilter[] qFilters = new QFilter[]{
                new QFilter(ORG_ID, "in", orgIds),
                new QFilter(TYPE, "=", TYPE_BUSINESS_UNIT)
        };
        // 查询当前组织关联的租户
        String selectFields = FieldPropUtils.getSelectField(TENANT_ID, ORG_ID);
        DynamicObjectCollection doc = QueryServiceHelper.query("ctsy_tenantorgrelation", selectFields, qFilters);
        Map<String, Set<String>> tenantNumber2BizOrgNumberMap = new HashMap<>(10);
        for (DynamicObject tenantOrgRelation : doc) {
            Long orgId = tenantOrgRelation.getLong(ORG_ID);
            Long tenantId = tenantOrgRelation.getLong(TENANT_ID);
            String orgNumber = allOrgId2Number.get(orgId);
            String tenantNumber = tenantId2NumberMap.get(tenantId);
            // Relations pointing to a tenant id absent from tenantId2NumberMap are skipped, so
            // those orgs appear under no tenant.
            if (null == tenantNumber) {
                continue;
            }
            // Org numbers are collected per tenant number. For example, orgs 10 and 11 both
            // related to tenant id 5 (number "T5") give {"T5": {number of 10, number of 11}}. A
            // repeated org collapses in the set.
            Set<String> orgNumbers = tenantNumber2BizOrgNumberMap.get(tenantNumber);
            if (null == orgNumbers) {
                orgNumbers = new HashSet<>(16);
            }
            orgNumbers.add(orgNumber);
            tenantNumber2BizOrgNumberMap.put(tenantNumber, orgNumbers);
        }
        return tenantNumber2BizOrgNumberMap;
    }

    /**
     * 获取当前租户是否是子租户
     * @return true -> 子租户
     */
    public static boolean ifCurrentIsSubTenant() {
        // Only id and accountid are loaded, through the cached loader, from enabled tenants that
        // are not of group type.
        String selectFields = getSelectField("id", ACCOUNT_ID);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("enable", "=", Boolean.TRUE),
                new QFilter("tenanttype", "<>", TenantType.GROUP.getType())};
        // 取到所有子租户
        Map<Object, DynamicObject> subTenantMap = BusinessDataServiceHelper.loadFromCache("ctsy_tenant", selectFields, qFilters);
        // With no enabled sub-tenant at all the answer is false before the request context is
        // read.
        if (subTenantMap.isEmpty()) {
            return false;
        }
        // 当前租户
        String accountId = RequestContext.get().getAccountId();
        Set<String> subAccountIds = subTenantMap.values().stream()
                .map(subTenant -> subTenant.getString(ACCOUNT_ID))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // True only when the current account id matches a non-null accountid of some enabled
        // non-group tenant; a group tenant's account therefore never matches.
        return !CollectionUtils.isEmpty(subAccountIds) && subAccountIds.contains(accountId);
    }

    /**
     * 转换查询字段
     * @param props 属性名称集合（列）
     * @return 字段字符串
     */
    private static String getSelectField(String... props) {
        // A null or empty argument list yields an empty string instead of an exception.
        if (null == props || props.length == 0) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(",");
        Stream.of(props).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * 同步后标记主租户
     *
     * @param syncStatus  同步状态
     */
    public static void markMainTenant(String uid, String syncStatus, String remark, Map<String, Object> detailedMap) {
        try {
            // Only the first tenant of group type is used as the target; when none exists the
            // method returns silently without sending anything.
            QFilter[] masterTenantFilters = new QFilter[]{
                    new QFilter("tenanttype", "=", TenantType.GROUP.getType())};
            DynamicObject masterTenant = BusinessDataServiceHelper.loadSingle("ctsy_tenant", masterTenantFilters);
            if (null == masterTenant) {
                return;
            }
            Map<String, Object> body = buildMapParams(uid, syncStatus, remark, detailedMap);
            String server = masterTenant.getString(PRO_SERVER_IP);
            String web = masterTenant.getString(PRO_WEB_APP);
            String port = masterTenant.getString(PRO_SERVER_PORT);
            // The port is inserted only when present. For example, server "host", port "8080" and
            // web "/app" give "host:8080/app", while a blank port gives "host/app".
            String serverUrl = StringUtils.isBlank(port) ?
                    String.format("%s%s", server, web) : String.format("%s:%s%s", server, port, web);
            String accessToken = CtsyUtils.getAccessToken(serverUrl, masterTenant);
            // This exception is caught by the surrounding catch and only logged, so callers never
            // see a missing token.
            if (null == accessToken) {
                String tenantNumber = masterTenant.getString("number");
                throw new KDBizException(String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。", "CtsyAssignConsumerService_7", "bos-bd-business", new Object[0]), tenantNumber));
            }
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);
            String markUrl = String.join("", serverUrl, API_MAIN_TENANT_MARK);
            String paramStr = SerializationUtils.toJsonString(body);
            // The HTTP response is not inspected; only exceptions from the call reach the error
            // log.
            HttpClientUtils.postjson(markUrl, header, paramStr);
        } catch (Exception e) {
            LOGGER.error("markMainTenant error! ", e);
        }
    }

    /**
     * 同步标记主租户的结果
     *
     * @return : 请求参数
     */
    private static Map<String, Object> buildMapParams(String uid, String syncStatus, String remark, Map<String, Object> detailedMap) {
        // The resulting shape is {"paramMap": {"uid": uid, "syncStatus": syncStatus, "remark":
        // remark, "detail": detailedMap}}, with every value passed through unchanged, nulls
        // included.
        Map<String, Object> bodyMsg = new HashMap<>(10);
        bodyMsg.put(UID, uid);
        bodyMsg.put(SYNC_STATUS, syncStatus);
        bodyMsg.put("remark", remark);
        bodyMsg.put(DETAIL, detailedMap);
        Map<String, Object> body = new HashMap<>(1);
        body.put(PARAM_MAP, bodyMsg);
        return body;
    }

    /**
     * The child tenant's base address: the server ip, a colon and the port when one is set, then
     * the web app path when one is set. The token is fetched against it before an API path is
     * appended.
     */
    protected static StringBuilder childTenantBaseUrl(DynamicObject tarTenant) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(tarTenant.getString(SERVER_IP));
        if (!StringUtils.isBlank(tarTenant.getString(SERVER_PORT))) {
            urlBuilder.append(":").append(tarTenant.getString(SERVER_PORT));
        }
        if (!StringUtils.isEmpty(tarTenant.getString(WEB_APP))) {
            urlBuilder.append(tarTenant.getString(WEB_APP));
        }
        return urlBuilder;
    }

    /**
     * 子租户接口答复失败时抛出业务异常，调用方据此将同步记录标记为失败
     *
     * @param result 子租户接口的答复，如 {"status":false,"message":"..."}
     */
    protected static void checkChildTenantResult(String result) {
        JSONObject reply = JSONObject.parseObject(result);
        if (null != reply && Boolean.FALSE.equals(reply.getBoolean("status"))) {
            throw new KDBizException(reply.getString("message"));
        }
    }

    /**
     * 调用子租户的同步接口，失败时标记同步记录为失败
     *
     * @param tarTenant    子租户
     * @param api          接口路径
     * @param bodyMsg      请求参数
     * @param syncRecordId 同步记录ID
     * @param errorMsg     调用异常时的失败原因
     */
    protected static void postToChildTenant(DynamicObject tarTenant, String api, Map<String, Object> bodyMsg,
                                            long syncRecordId, String errorMsg) {
        try {
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            if (null == accessToken) {
                String msg = String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyAssignConsumerService_7", "bos-bd-business"), tarTenant.getString("number"));
                throw new KDBizException(msg);
            }
            urlBuilder.append(api);
            Map<String, String> header = new HashMap<>(2);
            header.put(CONTENT_TYPE, APPLICATION_JSON);
            header.put(ACCESS_TOKEN, accessToken);
            String paramStr = SerializationUtils.toJsonString(Collections.singletonMap(PARAM_MAP, bodyMsg));
            LOGGER.info("ctsy tenant sync url " + urlBuilder + ", param: " + paramStr);
            String result = HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr,
                    defaultConnectionTimeout, defaultReadTimeout);
            LOGGER.info("ctsy tenant sync result " + result);
            checkChildTenantResult(result);
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant sync KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant sync error:", e);
            markSyncFail(syncRecordId, errorMsg);
        }
    }
}
