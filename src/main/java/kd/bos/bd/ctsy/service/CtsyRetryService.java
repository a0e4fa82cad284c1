/*
 * Retries cross-tenant sync records for base data from the master tenant. Each record's operation
 * is replayed against its target child tenant over HTTP. retry loads the records, marks them all
 * SYNCHRONIZED in one save, then hands each record to CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL and
 * returns without waiting. Each worker task validates the record, turns the stored data ids and
 * org ids into numbers, and finds the enabled tenant whose number matches the record's target. It
 * then calls the assign, cancel-assign, change-manage-right or individualize sender. Every sender
 * builds the tenant base URL, fetches an access token, posts a JSON body wrapped under paramMap,
 * and on any exception, or a failure reply, writes a failed status and remark back to the record.
 */
package kd.bos.bd.ctsy.service;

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
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.CtsyUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;

/**
 *  集团（总部-分部）管控协同中心工作台批量重试服务
 *
 */
public class CtsyRetryService extends CtsyCommonService
{
    private static final Log LOGGER = LogFactory.getLog(CtsyRetryService.class);

    /**
     * ResManager.loadKDString使用的系统类型
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Error code attached to the KDBizException thrown when no access token is obtained; the
     * senders catch it themselves and keep only its message.
     */
    private static final String ERROR_CODE_1 = "ERROR_CODE_1";

    /**
     * Top-level key of the JSON body: every child endpoint receives its parameters nested under
     * this single key, as in {"paramMap":{"entityid":...}}.
     */
    private static final String PARAM_MAP = "paramMap";

    private static final String USE_ORG_NUMBER = "useOrgNumber";

    private static final String ORG_NUMBERS = "orgNumbers";

    private static final String DATA_NUMBERS = "dataNumbers";

    /**
     * Field on the sync record that holds the failure text written by every failure path in this
     * class.
     */
    private static final String REMARK = "remark";

    /**
     * <重试执行调用子租户报错的通用返回信息语言包方法抽取>
     * @param tarTenant 目标租户
     * @param e 异常信息
     * @return 拼装好的语言包返回参数信息
     */
    private static String getFailRemark(DynamicObject tarTenant, Exception e) {
        // If e.getMessage() is null, String.format prints the text null after the tenant number.
        return String.format(ResManager.loadKDString("调用租户“%1$s”失败：%2$s",
                "CtsyRetryService_3", SYSTEM_TYPE, new Object[0]), tarTenant.getString("number"), e.getMessage());
    }

    /**
     * 找不到对应租户的access_token时的提示信息
     * @param tenantNumber 租户编码
     * @return 拼装好的语言包返回参数信息
     */
    private static String getCanNotFindTenantErrMsg(String tenantNumber) {
        return String.format(ResManager.loadKDString("获取不到租户“%s”的access_token，请联系管理员。",
                        "CtsyRetryService_2", SYSTEM_TYPE, new Object[0]), tenantNumber);
    }

    /**
     * 批量重试
     * @param syncRecordIds 同步记录id集合
     */
    public void retry(List<Long> syncRecordIds)
    {
        // An empty id list does nothing: no record is loaded and no status changes.
        if(CollectionUtils.isEmpty(syncRecordIds)) {
            return;
        }
        // Only enabled ctsy_tenant rows are candidates, so a record whose target tenant is
        // disabled falls through to the not-found failure in executeRetry.
        QFilter[] qFilters = new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> tenantMap = BusinessDataServiceHelper.loadFromCache(
                "ctsy_tenant", qFilters);
        // Retries only run on the master tenant; with no enabled tenants, or on any other tenant,
        // the call returns quietly and the records keep their current status.
        boolean isMasterTenant = ifCurrentTenantIsMaster(tenantMap);
        if(CollectionUtils.isEmpty(tenantMap) || !isMasterTenant){
            return;
        }

        Object[] syncRecordIdArr = syncRecordIds.toArray();
        DynamicObject[] syncRecords = BusinessDataServiceHelper.load(syncRecordIdArr,
                EntityMetadataCache.getDataEntityType("ctsy_ctrlstrategy_sync"));
        // Status is saved before any task is submitted, so every task starts from records already
        // in SYNCHRONIZED; later failure writes overwrite it record by record.
        markRecordAsSynchronized(syncRecords);

        for (DynamicObject syncRecord : syncRecords) {
            // One task per record, and the tasks run concurrently. retry returns before any HTTP
            // call finishes, so its caller sees no per-record outcome. Each lambda captures its
            // own syncRecord plus the shared, read-only tenantMap.
            CtsyParam.CSTY_BASE_ASSIGN_THREAD_POOL.execute(() -> executeRetry(tenantMap, syncRecord));
        }
    }

    /**
     * 子线程批量调用接口执行重试流程
     * @param tenantMap 租户数据集合
     * @param syncRecord 单条同步信息数据
     */
    private void executeRetry(Map<Object, DynamicObject> tenantMap, DynamicObject syncRecord){
        String operateType = syncRecord.getString("optype");
        long syncRecordId = syncRecord.getLong("id");
        String uid = syncRecord.getString("uid");
        String entityId = syncRecord.getString("entityid");
        // For entities where isOtherMasterIdType is true, the number lives on the master-id object
        // and is read through masterid.number; otherwise it is read from number directly.
        String numberPro = BaseDataCommonService.isOtherMasterIdType(entityId) ?
                "masterid.number" : "number";
        Long assignOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");
        String appId = syncRecord.getString("appid");
        // Entry rows hold the stored data ids and org ids; duplicates collapse when collected into
        // the sets below.
        DynamicObjectCollection dataCol = syncRecord.getDynamicObjectCollection("dataentryentity");
        DynamicObjectCollection orgCol = syncRecord.getDynamicObjectCollection("orgentryentity");
        Set<Long> dataIds = dataCol.stream().map(data -> data.getLong("dataid")).collect(Collectors.toSet());
        Set<Long> orgIds = orgCol.stream().map(org -> org.getLong("orgid")).collect(Collectors.toSet());
        String targetTenantNumber = syncRecord.getString("tartenantnumber");

        // 校验参数非空 - 涉及分配、个性化、转管控权时不允许为空，原来参数信息丢失的重试肯定会失败，将状态回滚为失败
        boolean isPass = validateParamByOperateType(syncRecord);
        // When validation fails the record is marked failed and no HTTP call is made.
        if(!isPass){
            markSyncFail(syncRecordId, ResManager.loadKDString("同步记录缺少参数，无法重试。",
                    "CtsyRetryService_4", SYSTEM_TYPE, new Object[0]));
            return;
        }

        // 根据同步数据id信息查询主数据编码集合
        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper
                .loadFromCache(entityId, numberPro,
                        new QFilter[]{ new QFilter("id", "in", dataIds) });
        // Ids that no longer load, and rows with a null number, are dropped, so dataNumbers can be
        // smaller than dataIds.
        Set<String> dataNumbers = dataMap.values().stream().map(dataObj -> dataObj.get(numberPro))
                .filter(Objects::nonNull)
                .map(Object::toString).collect(Collectors.toSet());
        // 根据组织id信息查询编码集合
        orgIds.add(assignOrgId);
        // The operating org id was added to orgIds just above so its number comes back in the same
        // cache query as the entry orgs; it is removed again right after.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper
                .loadFromCache("bos_org", "number",
                        new QFilter[]{ new QFilter("id", "in", orgIds) });
        orgIds.remove(assignOrgId);
        Set<String> orgNumbers = orgMap.values().stream().map(orgObj -> orgObj.get("number"))
                .filter(Objects::nonNull)
                .map(Object::toString).collect(Collectors.toSet());
        // Example: entry orgs 11 and 12, operating org 10, with numbers 10→A, 11→B, 12→C. The
        // query loads all three, useOrgNumber becomes A and orgNumbers ends as {B, C}. If org 10
        // does not load, useOrgNumber is the empty string.
        String useOrgNumber = Optional.ofNullable(orgMap.get(assignOrgId))
                .map(org -> org.getString("number")).orElse("");
        // Removing the use org's number keeps it out of the target org list, even when the
        // operating org was also an entry org.
        orgNumbers.remove(useOrgNumber);

        // Tenants are matched by number against the record's tartenantnumber, and the loop stops
        // at the first match.
        for (DynamicObject tarTenant : tenantMap.values()) {
            if(Objects.equals(targetTenantNumber, tarTenant.getString("number"))){
                // 重试分配
                if(SyncOpTypeEnum.OP_ASSIGN.getOpType().equals(operateType)){
                    assignToChildTenant(syncRecord, dataNumbers, orgNumbers, useOrgNumber, tarTenant);
                } else if (SyncOpTypeEnum.OP_CANCEL_ASSIGN.getOpType().equals(operateType)) {
                    cancelAssignToChildTenant(syncRecord, dataNumbers, orgNumbers, useOrgNumber, tarTenant);
                } else if(SyncOpTypeEnum.OP_CHANGE_MANAGE_RIGHT.getOpType()
                        .equals(operateType)) {
                    // 转管控权以第一个组织编码作为目标组织
                    if (orgNumbers.isEmpty()) {
                        markSyncFail(syncRecordId, ResManager.loadKDString("同步记录缺少参数，无法重试。",
                                "CtsyRetryService_4", SYSTEM_TYPE, new Object[0]));
                        return;
                    }
                    String targetOrgNumber = orgNumbers.iterator().next();
                    // Collectors.toSet gives no defined order, so with several entry orgs the
                    // target is whichever number the iterator yields first. That number is also
                    // still sent inside orgNumbers.
                    changeManageToChildTenant(entityId, appId, dataNumbers, orgNumbers, targetOrgNumber,
                            useOrgNumber, syncRecordId, tarTenant, uid);
                } else {
                    // Any operation type other than assign, cancel assign and change manage right
                    // lands here, individualization included.
                    individualizeToChildTenant(entityId, appId, dataNumbers, useOrgNumber, syncRecordId,
                            tarTenant, uid);
                }
                // 只处理第一个匹配的目标租户
                return;
            }
        }

        // 若找不到目标租户则将记录标记为失败
        DynamicObject syncRecordObj = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
        // The record is reloaded by id rather than reusing syncRecord; the save then writes FAIL
        // with a fixed remark.
        syncRecordObj.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
        syncRecordObj.set(REMARK, ResManager.loadKDString("目标租户不存在。",
                "CtsyRetryService_1", SYSTEM_TYPE, new Object[0]));
        SaveServiceHelper.save(new DynamicObject[]{syncRecordObj});
    }

    /**
     * Replays a cancel-assign to the target tenant. Like assignToChildTenant, it reads id, uid,
     * entity and app from the record itself, whereas the change-manage and individualize senders
     * receive them as arguments.
     */
    private void cancelAssignToChildTenant(DynamicObject cancelAssignSyncRecord, Set<String> dataNumbers, Set<String> orgNumbers, String useOrgNumber, DynamicObject tarTenant) {
        long syncRecordId = cancelAssignSyncRecord.getLong("id");
        String uid = cancelAssignSyncRecord.getString("uid");
        String entityId = cancelAssignSyncRecord.getString("entityid");
        String appId = cancelAssignSyncRecord.getString("appid");
        String tenantNumber = tarTenant.getString("number");
        try {
            // 访问子租户接口的url信息
            // The base URL is serverip, then :serverport when the port is set, then web_app when
            // that is non-empty. For serverip S, port P and web_app W the base is S:PW, and the
            // post later goes to S:PW/kapi/v2/ctsy/base/cancel/assign.
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);
            // The token is fetched against the bare base URL, so this lookup must happen before
            // the API path is appended below.
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            // 找不到对应租户的access_token时抛出异常，将记录标记为失败
            if (null == accessToken) {
                String errorMsg = getCanNotFindTenantErrMsg(tenantNumber);
                // Throwing here routes a missing token into the KDBizException catch below, which
                // stores this localized message instead of the generic call-failure remark.
                throw new KDBizException(new ErrorCode(ERROR_CODE_1, errorMsg), errorMsg);
            }

            urlBuilder.append("/kapi/v2/ctsy/base/cancel/assign");

            // 调用子租户接口时，http请求头信息
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            // The token travels in an accesstoken header, not in the body.
            header.put("accesstoken", accessToken);
            // 调用子租户接口时，http请求体的信息
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            // bodyMsg is placed in the wrapper before it is filled; the wrapper holds the
            // reference, so the later puts still appear in the serialized JSON.
            map.put(PARAM_MAP, bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put(USE_ORG_NUMBER, useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put(ORG_NUMBERS, orgNumbers);
            bodyMsg.put(DATA_NUMBERS, dataNumbers);

            String paramStr = SerializationUtils.toJsonString(map);
            // Only an exception while building or posting the request, or a failure reply that
            // checkChildTenantResult raises, changes the record's status here.
            checkChildTenantResult(HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr,defaultConnectionTimeout,
                    defaultReadTimeout));
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant cancel assign KDBizException:", e);
            // markSyncFail is inherited. It receives the record id and the exception message,
            // which here is the token message or the child's failure reply.
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant retry cancel assign error:", e);
            // 调用其他租户时发生异常将记录状态标记为 失败
            DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
            // Reloads the record by id and saves FAIL with a remark naming the tenant number and
            // the exception message.
            syncRecord.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
            syncRecord.set(REMARK, getFailRemark(tarTenant,e));
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
        }
    }

    /**
     * 根据操作类型校验参数集合是否为空
     * @param syncRecord 同步记录
     * @return 是否校验已经通过
     */
    private boolean validateParamByOperateType(DynamicObject syncRecord) {
        // Recomputes entity, operating org and the id sets from the record the same way
        // executeRetry does. The emptiness checks are delegated to the inherited
        // validateParamIsEmpty overloads.
        String operateType = syncRecord.getString("optype");
        String entityId = syncRecord.getString("entityid");
        Long assignOrgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(syncRecord, "oporgid");
        DynamicObjectCollection dataCol = syncRecord.getDynamicObjectCollection("dataentryentity");
        DynamicObjectCollection orgCol = syncRecord.getDynamicObjectCollection("orgentryentity");
        Set<Long> dataIds = dataCol.stream().map(data -> data.getLong("dataid")).collect(Collectors.toSet());
        Set<Long> orgIds = orgCol.stream().map(org -> org.getLong("orgid")).collect(Collectors.toSet());
        // 分配操作
        if(SyncOpTypeEnum.OP_ASSIGN.getOpType().equals(operateType)){
            // Assign needs entity, operating org, data ids and org ids. A true result means
            // something is empty, and the record is rejected.
            boolean paramIsEmpty = validateParamIsEmpty(entityId, assignOrgId, dataIds, orgIds);
            if(paramIsEmpty){
                return false;
            }
        } else if (SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType().equals(operateType)) {
            // 单个个性化操作
            boolean paramIsEmpty = validateParamIsEmpty(entityId, assignOrgId, dataIds);
            // Individualization checks the same values without the org ids, matching
            // individualizeToChildTenant, which sends no org list.
            if(paramIsEmpty){
                return false;
            }
            // 转管控权操作
        } else if (SyncOpTypeEnum.OP_CHANGE_MANAGE_RIGHT.getOpType()
                .equals(operateType)) {
            // Change manage right runs the same four-value check as assign, since its sender needs
            // an org list to pick the target org from.
            boolean paramIsEmpty = validateParamIsEmpty(entityId, assignOrgId, dataIds, orgIds);
            if(paramIsEmpty){
                return false;
            }
        }
        // Cancel assign and any other type pass without checks.
        return true;
    }

    /**
     * 转管控权
     * @param entityId 实体标识
     * @param appId 应用标识
     * @param dataNumbers 数据编码集合
     * @param orgNumbers 组织编码集合
     * @param targetOrgNumber 目标组织编码
     * @param useOrgNumber 使用组织编码
     * @param syncRecordId 同步记录id
     * @param uid 唯一id
     * @param tarTenant 目标租户
     */
    private void changeManageToChildTenant(String entityId, String appId, Set<String> dataNumbers,
                                           Set<String> orgNumbers, String targetOrgNumber, String useOrgNumber,
                                           long syncRecordId, DynamicObject tarTenant, String uid) {
        // Same call pattern as the assign sender, but the body carries targetOrgNumber beside the
        // full org list.
        try {
            // 调用子租户，接口的租户标识
            String tenantNumber = tarTenant.getString("number");
            // 访问子租户接口的url信息
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);

            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            // 找不到对应租户的access_token时抛出异常，将记录标记为失败
            if (null == accessToken) {
                String errorMsg = getCanNotFindTenantErrMsg(tenantNumber);
                throw new KDBizException(new ErrorCode(ERROR_CODE_1, errorMsg),
                        errorMsg);
            }

            // The path is appended only after the token lookup, which used the bare base URL.
            urlBuilder.append("/kapi/v2/ctsy/base/changeManageRight");
            // 调用子租户接口时，http请求头信息
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            // 调用子租户接口时，http请求体的信息
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            map.put(PARAM_MAP, bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put(USE_ORG_NUMBER, useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put("targetOrgNumber", targetOrgNumber);
            bodyMsg.put(DATA_NUMBERS, dataNumbers);
            bodyMsg.put(ORG_NUMBERS, orgNumbers);

            String paramStr = SerializationUtils.toJsonString(map);
            checkChildTenantResult(HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr,defaultConnectionTimeout,
                    defaultReadTimeout));
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant changeManage KDBizException:", e);
            // Both failure branches here go through markSyncFail; the assign and cancel-assign
            // senders instead reload and save the record themselves in their generic branch.
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant retry changeManage error:", e);
            // 调用其他租户时发生异常将记录状态标记为 失败
            markSyncFail(syncRecordId, getFailRemark(tarTenant,e));
        }
    }

    /**
     * 个性化
     * @param entityId 实体标识
     * @param appId 应用标识
     * @param dataNumbers 数据编码集合
     * @param useOrgNumber 使用组织编码
     * @param syncRecordId 同步记录id
     * @param uid 唯一id
     * @param tarTenant 目标租户
     */
    private void individualizeToChildTenant(String entityId, String appId, Set<String> dataNumbers,
                                            String useOrgNumber, long syncRecordId, DynamicObject tarTenant, String uid) {
        // Sends entity, use org, uid, app and data numbers to the individualize endpoint; no org
        // numbers are included.
        try {
            // 调用子租户，接口的租户标识
            String tenantNumber = tarTenant.getString("number");
            // 访问子租户接口的url信息
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);

            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            // 找不到对应租户的access_token时抛出异常，将记录标记为失败
            if (null == accessToken) {
                String errorMsg = getCanNotFindTenantErrMsg(tenantNumber);
                throw new KDBizException(new ErrorCode(ERROR_CODE_1,errorMsg),
                        errorMsg);
            }

            // The token lookup above uses the same base URL this path is appended to.
            urlBuilder.append("/kapi/v2/ctsy/base/individualize");
            // 调用子租户接口时，http请求头信息
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            // 调用子租户接口时，http请求体的信息
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            map.put(PARAM_MAP, bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put(USE_ORG_NUMBER, useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put(DATA_NUMBERS, dataNumbers);

            String paramStr = SerializationUtils.toJsonString(map);
            checkChildTenantResult(HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr,defaultConnectionTimeout,
                    defaultReadTimeout));
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant individualize KDBizException:", e);
            // A missing token reaches this branch, so the stored remark is the localized token
            // message rather than the call-failure remark.
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant retry individualize error:", e);
            // 调用其他租户时发生异常将记录状态标记为 失败
            markSyncFail(syncRecordId, getFailRemark(tarTenant,e));
        }
    }

    /**
     * 分配调用子租户接口
     * @param assignSyncRecord 同步记录
     * @param dataNumbers 数据编码集合
     * @param orgNumbers 组织编码集合
     * @param useOrgNumber 使用组织编码
     * @param tarTenant 目标租户
     */
    private void assignToChildTenant(DynamicObject assignSyncRecord, Set<String> dataNumbers,
                                     Set<String> orgNumbers, String useOrgNumber, DynamicObject tarTenant) {
        // These values come from the in-memory record loaded by retry, not from a fresh read.
        long syncRecordId = assignSyncRecord.getLong("id");
        String uid = assignSyncRecord.getString("uid");
        String entityId = assignSyncRecord.getString("entityid");
        String appId = assignSyncRecord.getString("appid");
        String tenantNumber = tarTenant.getString("number");
        try {
            // 访问子租户接口的url信息
            StringBuilder urlBuilder = childTenantBaseUrl(tarTenant);
            String accessToken = CtsyUtils.getAccessToken(urlBuilder.toString(), tarTenant);
            // 找不到对应租户的access_token时抛出异常，将记录标记为失败
            if (null == accessToken) {
                String errorMsg = getCanNotFindTenantErrMsg(tenantNumber);
                throw new KDBizException(new ErrorCode(ERROR_CODE_1,errorMsg),
                        errorMsg);
            }

            urlBuilder.append("/kapi/v2/ctsy/base/assign");
            // 调用子租户接口时，http请求头信息
            Map<String, String> header = new HashMap<>(2);
            header.put("Content-Type", "application/json");
            header.put("accesstoken", accessToken);
            // 调用子租户接口时，http请求体的信息
            Map<String, Object> bodyMsg = new HashMap<>(10);
            Map<String, Object> map = new HashMap<>(1);
            map.put(PARAM_MAP, bodyMsg);
            bodyMsg.put("entityid", entityId);
            bodyMsg.put(USE_ORG_NUMBER, useOrgNumber);
            bodyMsg.put("uid", uid);
            bodyMsg.put("appid", appId);
            bodyMsg.put(ORG_NUMBERS, orgNumbers);
            bodyMsg.put(DATA_NUMBERS, dataNumbers);

            String paramStr = SerializationUtils.toJsonString(map);
            // Connection and read timeouts are the inherited defaultConnectionTimeout and
            // defaultReadTimeout, shared by all four senders.
            checkChildTenantResult(HttpClientUtils.postjson(urlBuilder.toString(), header, paramStr,defaultConnectionTimeout,
                    defaultReadTimeout));
        } catch (KDBizException e) {
            LOGGER.error("ctsy tenant assign KDBizException:", e);
            markSyncFail(syncRecordId, e.getMessage());
        } catch (Exception e) {
            LOGGER.error("ctsy tenant retry assign error:", e);
            // 调用其他租户时发生异常将记录状态标记为 失败
            DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(syncRecordId, "ctsy_ctrlstrategy_sync");
            // Same reload-and-save failure write as the cancel-assign sender, with a remark naming
            // the tenant number and the exception message.
            syncRecord.set("syncstatus", CtsyRecordSyncStatus.FAIL.getStatus());
            syncRecord.set(REMARK, getFailRemark(tarTenant,e));
            SaveServiceHelper.save(new DynamicObject[]{syncRecord});
        }
    }

    /**
     * 将记录维护为“同步中”
     * @param syncRecords 同步记录
     */
    private void markRecordAsSynchronized(DynamicObject[] syncRecords) {
        for (DynamicObject syncRecord : syncRecords) {
            // Only the in-memory status is set here; the single save after the loop writes all
            // records in one call.
            syncRecord.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        }
        SaveServiceHelper.save(syncRecords);
    }
}
