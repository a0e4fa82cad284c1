/*
 * Receives a cancel-assign request over the open API, validates it, and in a new transaction saves
 * a ctsy_ctrlstrategy_sync context row marked with the cancel-assign operation type, then
 * publishes a message keyed by entity id and uid. The row holds the operating org looked up by
 * number, the app id, the uid, an initial SYNCHRONIZED status, one entry row per data number and
 * one per target org number. Parameter problems return code 400, and save or publish failures
 * return 500 after marking the transaction for rollback.
 */
package kd.bos.bd.ctsy.webapi;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bd.ctsy.mq.CtsyUseRecordMQPublisher;
import kd.bos.bd.ctsy.pojo.CtsyRecordSyncStatus;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.service.CtsyCommonService;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料取消分配写接口
 */
@ApiController(value = "CancelAssignWebAPI" , desc = "MLang_bos-bd-business_CancelAssignWebAPI_0" )
public class CancelAssignWebAPI implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(CancelAssignWebAPI.class);

    /**
     * 400 is returned for validation failures and 500 once a save or publish fails.
     */
    private static final String PARAM_ERROR_CODE = "400";
    private static final String SERVER_ERROR_CODE = "500";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String ORG_NUMBERS = "orgNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    private static final String BOS_ORG_ENTITY = "bos_org";
    /**
     * Field names of the ctsy_ctrlstrategy_sync record; SYNC_STATUS here is the record field, not
     * a request key.
     */
    private static final String OP_ORG_ID = "oporgid";
    private static final String DATA_ENTRY_ENTITY = "dataentryentity";
    private static final String ORG_ENTRY_ENTITY = "orgentryentity";
    /**
     * Resource project name passed to ResManager.loadKDString for the localized messages.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    private static final String SYNC_STATUS = "syncstatus";
    private static final String ORG_NUMBER = "orgnumber";

    /**
     * Runs the same ordered checks as the assign endpoint plus one more: entityid must be present.
     * Because it is checked before uid, a map lacking both reports the entityid message. The first
     * failing check is returned.
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap){
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get("entityid")) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "entitid is null.");
        }
        if (null == paramMap.get("uid")) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(ORG_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers is null.");
        }

        // Empty lists pass these checks and only give a record with no entry rows.
        if (!( paramMap.get(ORG_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers isn't List.");
        }

        if (null == paramMap.get(DATA_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers is null.");
        }

        if (!( paramMap.get(DATA_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers isn't List.");
        }

        // useOrgNumber is required because it is the bos_org number resolved in
        // saveCancelAssignContextInfo.
        if (StringUtils.isBlank(paramMap.get(USE_ORG_NUMBER))) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "useOrgNumber is null or empty.");
        }

        return CustomApiResult.success(null);

    }

    @ApiPostMapping(value = "/base/cancel/assign", desc = "MLang_bos-bd-business_CancelAssignWebAPI_0")
    public CustomApiResult<String> cancelAssign(@ApiParam(value = "key is entityId,useOrgNumber,dataNumbers,orgNumbers,uid", required = true) Map<String, Object> paramMap) {
        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()) {
            return validatedParamResult;
        }
        // The save and the publish share a new transaction; an exception from either marks it for
        // rollback, so no context row remains without its message.
        try (TXHandle tx = TX.requiresNew("save_cancel_assign_context_tx")) {
            try {
                String uid = paramMap.get("uid").toString();
                // Validation already rejects a null entityid, so the empty-string default is never
                // used on this path.
                String entityId = Optional.ofNullable(paramMap.get("entityid")).map(Object::toString).orElse("");
                // 保存取消分配上下文信息
                saveCancelAssignContextInfo(paramMap,uid,entityId);
                // 发布消息事件
                CtsyUseRecordMQPublisher.publish(entityId,uid);
                return CustomApiResult.success(null);
            }catch (KDBizException kdBizException){
                tx.markRollback();
                LOGGER.error("保存取消分配上下文信息失败...",kdBizException);
                return CustomApiResult.fail(SERVER_ERROR_CODE,kdBizException.getMessage());
            }catch (Exception e){
                tx.markRollback();
                LOGGER.error("保存取消分配上下文信息失败...",e);
                return CustomApiResult.fail(SERVER_ERROR_CODE,
                        String.format(ResManager.loadKDString("保存分配上下文信息失败：%s", "CancelAssignWebAPI_2", SYSTEM_TYPE), e.getMessage()));
            }
        }
    }

    /**
     * 保存取消分配的上下文信息
     */
    private void saveCancelAssignContextInfo(Map<String, Object> paramMap,String uid,String entityId){
        // 保存操作上下文信息
        DynamicObject assignContext = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        // The operating org is resolved from its number through the cached bos_org lookup, loading
        // only its id.
        String useOrgNumber = paramMap.get(USE_ORG_NUMBER).toString();
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", useOrgNumber)};
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY,"id",filters);
        // An unknown org number is reported via CtsyCommonService.markMainTenant with FAIL status,
        // the message and an empty detail map. The method then returns without saving, and
        // cancelAssign still publishes and returns success.
        if(null == org){
            // 数据异常,标记为同步失败,并记录失败信息
            String errorMsg = ResManager.loadKDString("操作组织在子租户中不存在。", "CancelAssignWebAPI_3", SYSTEM_TYPE);
            LOGGER.error(errorMsg);
            CtsyCommonService.markMainTenant(uid, CtsyRecordSyncStatus.FAIL.getStatus(),  errorMsg, Collections.emptyMap());
            return;
        }
        assignContext.set(OP_ORG_ID,org);
        // OP_CANCEL_ASSIGN is the only value that differs from the record built by the assign
        // endpoint.
        assignContext.set("optype",SyncOpTypeEnum.OP_CANCEL_ASSIGN.getOpType());
        assignContext.set("entityid", entityId);
        assignContext.set("appid",Optional.ofNullable(paramMap.get("appid")).map(Object::toString).orElse(""));
        assignContext.set("uid",uid);
        // New rows start as SYNCHRONIZED; markAfterSyncRecord in AssignWebAPI can later overwrite
        // this status by uid.
        assignContext.set(SYNC_STATUS,CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        DynamicObjectCollection dataEntry = assignContext.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
        // Nulls are dropped from each list and elements stringified. Three data numbers with one
        // null therefore give two number rows, and duplicates stay as separate rows.
        List<Object> dataNumberObjList = (List<Object>) paramMap.get(DATA_NUMBERS);
        List<String> dataNumberList = dataNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        dataNumberList.forEach(n-> dataEntry.addNew().set("number",n));
        assignContext.set(DATA_ENTRY_ENTITY,dataEntry);

        DynamicObjectCollection orgEntry = assignContext.getDynamicObjectCollection(ORG_ENTRY_ENTITY);
        List<Object> orgNumberObjList = (List<Object>) paramMap.get(ORG_NUMBERS);
        List<String> orgNumberList = orgNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        orgNumberList.forEach(n-> orgEntry.addNew().set(ORG_NUMBER,n));
        assignContext.set(ORG_ENTRY_ENTITY,orgEntry);

        // The save runs inside the caller's transaction, so a later publish failure rolls it back.
        SaveServiceHelper.save(new DynamicObject[]{assignContext});
    }
}
