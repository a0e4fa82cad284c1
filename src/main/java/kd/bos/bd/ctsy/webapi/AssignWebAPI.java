/*
 * Receives an assign request over the open API, validates the request map, and in a new
 * transaction saves a ctsy_ctrlstrategy_sync context row before publishing a message keyed by
 * entity id and uid. The row holds the operating org, the operation type, the entity, the app, the
 * uid, the data numbers and the target org numbers. A second endpoint later finds that row by the
 * same uid and writes back the sync status, the remark and per-data error messages, so the row
 * must exist before that call is made. Both endpoints answer with code 400 for bad parameters and
 * 500 for lookup or save failures.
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
 * 基础资料分配写接口
 */
@ApiController(value = "AssignWebAPI" , desc = "MLang_bos-bd-business_AssignWebAPI_0")
public class AssignWebAPI implements IBillWebApiPlugin {
    private static final Log LOGGER = LogFactory.getLog(AssignWebAPI.class);

    /**
     * 400 is returned for any failed parameter check; 500 is returned once the parameters passed
     * and a lookup, save or publish fails.
     */
    private static final String PARAM_ERROR_CODE = "400";
    private static final String SERVER_ERROR_CODE = "500";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String ORG_NUMBERS = "orgNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    private static final String BOS_ORG_ENTITY = "bos_org";
    /**
     * Request key read by markAfterSyncRecord; the record field it is written to is the lowercase
     * syncstatus.
     */
    private static final String SYNC_STATUS = "syncStatus";
    /**
     * Request key for the optional map from data number to error reason, used by
     * markAfterSyncRecord.
     */
    private static final String DETAIL = "detail";


    /**
     * Checks run in order and the first failure is returned, so a map missing both uid and
     * orgNumbers reports only "uid is null."; success(null) means every check passed. entityid and
     * appid are not checked here and default to an empty string later.
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap){
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get("uid")) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(ORG_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers is null.");
        }

        // Both number parameters must arrive as lists; an empty list passes and only yields a
        // record with no entry rows.
        if (!( paramMap.get(ORG_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "orgNumbers isn't List.");
        }

        if (null == paramMap.get(DATA_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers is null.");
        }

        if (!(paramMap.get(DATA_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers isn't List.");
        }


        // useOrgNumber must not be blank because it is the number looked up in bos_org.
        if (StringUtils.isBlank(paramMap.get(USE_ORG_NUMBER))) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "useOrgNumber is null or empty.");
        }
        return CustomApiResult.success(null);

    }

    @ApiPostMapping(value = "/base/assign", desc = "MLang_bos-bd-business_AssignWebAPI_0")
    public CustomApiResult<String> assign(@ApiParam(value = "key is entityId,useOrgNumber,dataNumbers,orgNumbers,uid", required = true) Map<String, Object> paramMap) {
        // Validation runs before the transaction, so a rejected request never opens one.
        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()) {
            return validatedParamResult;
        }

        // requiresNew gives the save and the publish their own transaction; an exception from
        // either marks it for rollback, so a failed publish also discards the saved context row.
        try (TXHandle tx = TX.requiresNew("save_assign_context_tx")) {
            try {
                String uid = paramMap.get("uid").toString();
                // entityid is optional for assign and becomes an empty string when absent; the
                // same value goes into the record and the published message.
                String entityId = Optional.ofNullable(paramMap.get("entityid")).map(Object::toString).orElse("");
                // 保存分配上下文信息
                saveAssignContextInfo(paramMap, uid,entityId);
                // 发布消息事件
                CtsyUseRecordMQPublisher.publish(entityId,uid);
                return CustomApiResult.success(null);
            }catch (KDBizException kdBizException){
                tx.markRollback();
                LOGGER.error("保存分配上下文信息失败...",kdBizException);
                return CustomApiResult.fail(SERVER_ERROR_CODE,kdBizException.getMessage());
            }catch (Exception e){
                tx.markRollback();
                LOGGER.error("保存分配上下文信息失败...",e);
                return CustomApiResult.fail(SERVER_ERROR_CODE,
                        String.format(ResManager.loadKDString("保存分配上下文信息失败：%s", "AssignWebAPI_2", "bos-bd-business"), e.getMessage()));
            }
        }
    }

    /**
     * Builds a new ctsy_ctrlstrategy_sync object, fills its header from the request, adds one
     * entry row per data number and one per target org number, then saves it in the caller's
     * transaction.
     */
    private void saveAssignContextInfo(Map<String, Object> paramMap,String uid,String entityId) {
        // 保存操作上下文信息
        DynamicObject assignContext = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        String useOrgNumber = paramMap.get(USE_ORG_NUMBER).toString();
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", useOrgNumber)};
        // Only the id of the operating org is loaded, from cache, by its number.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY,"id",filters);
        // An unknown org number is reported through CtsyCommonService.markMainTenant with FAIL
        // status, the message and an empty detail map. The method then returns without saving and
        // without throwing, so the caller still publishes and returns success.
        if(null == org){
            // 数据异常,标记为同步失败,并记录失败信息
            String errorMsg = ResManager.loadKDString("操作组织在子租户中不存在。", "AssignWebAPI_3", "bos-bd-business");
            LOGGER.error(errorMsg);
            CtsyCommonService.markMainTenant(uid, CtsyRecordSyncStatus.FAIL.getStatus(),  errorMsg, Collections.emptyMap());
            return;
        }
        assignContext.set("oporgid", org);
        assignContext.set("optype",SyncOpTypeEnum.OP_ASSIGN.getOpType());
        assignContext.set("entityid", entityId);
        assignContext.set("appid",Optional.ofNullable(paramMap.get("appid")).map(Object::toString).orElse(""));
        assignContext.set("uid",uid);
        // A new context starts as SYNCHRONIZED; markAfterSyncRecord later overwrites this with the
        // status the caller reports.
        assignContext.set("syncstatus",CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        DynamicObjectCollection dataEntry = assignContext.getDynamicObjectCollection("dataentryentity");
        // Nulls are dropped from the list value and each element is stringified. Three numbers
        // with one null therefore give two rows, and duplicate numbers give duplicate rows.
        List<Object> dataNumberObjList = (List<Object>) paramMap.get(DATA_NUMBERS);
        List<String> dataNumberList = dataNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        dataNumberList.forEach(n-> dataEntry.addNew().set("number",n));
        assignContext.set("dataentryentity",dataEntry);

        DynamicObjectCollection orgEntry = assignContext.getDynamicObjectCollection("orgentryentity");
        // Target org numbers go through the same filter and are stored under orgnumber
        // in the org entry.
        List<Object> orgNumberObjList = (List<Object>) paramMap.get(ORG_NUMBERS);
        List<String> orgNumberList = orgNumberObjList.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.toList());
        orgNumberList.forEach(n-> orgEntry.addNew().set("orgnumber",n));
        assignContext.set("orgentryentity",orgEntry);

        SaveServiceHelper.save(new DynamicObject[]{assignContext});
    }


    /**
     * Called after the sync finishes, to update the context row that assign saved, which it finds
     * by uid.
     */
    @ApiPostMapping(value = "/base/afterSyncRecordSave", desc = "MLang_bos-bd-business_AssignWebAPI_1")
    public CustomApiResult<String> markAfterSyncRecord(@ApiParam(value = "key is syncRecordId", required = true) Map<String, Object> paramMap) {
        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }
        if (null == paramMap.get("uid")) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }
        if (null == paramMap.get(SYNC_STATUS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "syncStatus is null.");
        }
        // The lookup is by uid alone; when no record matches, the answer is 500 rather than 400
        // because the parameters themselves were valid.
        QFilter[] filters = new QFilter[]{new QFilter("uid", "=", paramMap.get("uid").toString())};
        DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle("ctsy_ctrlstrategy_sync",filters);
        if(null == syncRecord){
            return CustomApiResult.fail(SERVER_ERROR_CODE, "record not exist.");
        } else {
            syncRecord.set("syncstatus",paramMap.get(SYNC_STATUS).toString());
            // remark is optional and is stored as given, possibly null.
            syncRecord.set("remark",paramMap.get("remark"));
            try{
                // detail maps a data number to a failure reason; a value that is not a map makes
                // this cast throw inside the try, which returns the generic 500 message.
                Map<String, Object> detail = (Map<String, Object>)paramMap.get(DETAIL);
                if(!CollectionUtils.isEmpty(detail)){
                    DynamicObjectCollection dataEntry = syncRecord.getDynamicObjectCollection("dataentryentity");
                    // Only rows whose number is a key in detail get a reason: detail {A01: dup}
                    // with rows A01 and A02 sets dataerrormsg on A01 and leaves A02 unchanged.
                    for(DynamicObject entry:dataEntry){
                        String number  = entry.getString("number");
                        Object reason = detail.get(number);
                        if(null != reason){
                            entry.set("dataerrormsg",reason);
                        }
                    }
                }
                // Status, remark and row messages are saved in one call, with no explicit
                // transaction in this method.
                SaveServiceHelper.save(new DynamicObject[]{syncRecord});
                return CustomApiResult.success(null);
            }catch (Exception e){
                LOGGER.error("同步后，标记状态失败...",e);
                return CustomApiResult.fail(SERVER_ERROR_CODE,ResManager.loadKDString("同步后，标记状态失败。","AssignWebAPI_6","bos-bd-business"));
            }

        }
    }


}
