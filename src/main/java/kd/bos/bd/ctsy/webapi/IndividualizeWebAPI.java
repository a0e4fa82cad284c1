/*
 * Exposes a POST endpoint that records an individualization request as a control-strategy sync
 * context and then publishes a use-record message for it. individualize validates the input map
 * and opens a new transaction. It then calls saveIndividualizeContextInfo, which resolves the
 * operating organization and saves one ctsy_ctrlstrategy_sync record with a data-number entry.
 * Exceptions during the save or the publish roll the transaction back and become 500 failures.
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
 * 个性化
 */
@ApiController(value = "IndividualizeWebAPI", desc = "MLang_bos-bd-business_IndividualizeWebAPI_0")
public class IndividualizeWebAPI implements IBillWebApiPlugin {

    private static final Log LOGGER = LogFactory.getLog(IndividualizeWebAPI.class);

    /**
     * Code returned for invalid input; SERVER_ERROR_CODE is used for failures during the save or
     * the publish.
     */
    private static final String PARAM_ERROR_CODE = "400";
    private static final String SERVER_ERROR_CODE = "500";

    private static final String UID = "uid";
    private static final String DATA_NUMBERS = "dataNumbers";
    private static final String USE_ORG_NUMBER = "useOrgNumber";
    private static final String ENTITY_ID_LR = "entityid";
    private static final String BOS_ORG_ENTITY = "bos_org";
    private static final String SYNC_STATUS_LR = "syncstatus";
    private static final String OP_ORG_ID = "oporgid";
    private static final String DATA_ENTRY_ENTITY = "dataentryentity";
    private static final String APP_ID_LR = "appid";

    /**
     * 个性化
     *
     * @param paramMap Map<String, Object>
     * @return 调用结果
     */
    @ApiPostMapping(value = "/base/individualize", desc = "MLang_bos-bd-business_IndividualizeWebAPI_0")
    public CustomApiResult<String> individualize(
            @ApiParam(value = "key is entityId,useOrgNumber,appId,dataNumbers,uid",
                    required = true) Map<String, Object> paramMap) {

        // An invalid map is returned at once with code 400, before any transaction is opened.
        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()) {
            return validatedParamResult;
        }

        // requiresNew runs the save in its own transaction, independent of any the caller holds.
        try (TXHandle tx = TX.requiresNew("save_assign_context_tx")) {
            try {
                String uid = paramMap.get(UID).toString();
                // entityid is not checked by validateParamIsNotNull in this class, so an absent
                // value really does fall back to an empty string.
                String entityId = Optional.ofNullable(paramMap.get(ENTITY_ID_LR)).map(Object::toString).orElse("");
                // 1.保存个性化上下文信息
                saveIndividualizeContextInfo(paramMap, uid, entityId);
                // 2.发送MQ
                CtsyUseRecordMQPublisher.publish(entityId, uid);
            } catch (KDBizException e) {
                // Rollback is marked before the handle closes so the context save is undone. A
                // business exception's message is returned unchanged.
                tx.markRollback();
                LOGGER.error("保存分配上下文信息失败...", e);
                return CustomApiResult.fail(SERVER_ERROR_CODE, e.getMessage());
            } catch (Exception ex) {
                // Other exceptions are wrapped in the localized template, with the exception
                // message filling %s.
                tx.markRollback();
                LOGGER.error("保存分配上下文信息失败...", ex);
                return CustomApiResult.fail(SERVER_ERROR_CODE,
                        String.format(ResManager.loadKDString(
                            "保存分配上下文信息失败：%s", "IndividualizeWebAPI_2", "bos-bd-business"),
                                ex.getMessage()));
            }
        }
        // Also reached when the organization lookup found nothing, because that branch returns
        // without throwing.
        return CustomApiResult.success(null);
    }

    /**
     * 保存个性化上下文信息
     */
    private void saveIndividualizeContextInfo(Map<String, Object> paramMap, String uid, String entityId) {
        // 控制策略同步上下文
        DynamicObject assignContext = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
        // 操作组织标识（使用控制策略）
        String useOrgNumber = paramMap.get(USE_ORG_NUMBER).toString();
        // 如果操作组织在子租户中不存在，直接返回，无需后续执行
        QFilter[] filters = {new QFilter("number", "=", useOrgNumber)};
        // Only the id is loaded, and the lookup goes through the cache.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY, "id", filters);
        // The uid is marked as failed through markMainTenant and nothing is saved, but no
        // exception reaches individualize.
        if (null == org) {
            String errorMsg = ResManager.loadKDString(
                    "操作组织在子租户中不存在。",
                    "IndividualizeWebAPI_3",
                    "bos-bd-business"
            );
            LOGGER.error(errorMsg);
            CtsyCommonService.markMainTenant(uid, CtsyRecordSyncStatus.FAIL.getStatus(),
                    errorMsg, Collections.emptyMap());
            return;
        }
        // The field holds the loaded organization object itself.
        assignContext.set(OP_ORG_ID, org);
        // 操作类型标识（个性业务）
        assignContext.set("optype", SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType());
        // 实体标识
        assignContext.set(ENTITY_ID_LR, entityId);
        // An absent appid is stored as an empty string.
        assignContext.set(APP_ID_LR,
                Optional.ofNullable(paramMap.get(APP_ID_LR)).map(Object::toString).orElse(""));
        // 唯一标识
        assignContext.set(UID, uid);
        // 同步状态（已同步）
        assignContext.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        // 业务数据
        DynamicObjectCollection dataEntry = assignContext.getDynamicObjectCollection(DATA_ENTRY_ENTITY);
        //noinspection unchecked
        List<Object> dataNumberObjList =
                (List<Object>) paramMap.get(DATA_NUMBERS);
        // Nulls are dropped and the other elements become strings. Each remaining element,
        // duplicates included, adds one row with its own number.
        List<String> dataNumberList = dataNumberObjList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());
        dataNumberList.forEach(number -> dataEntry.addNew().set("number", number));
        assignContext.set(DATA_ENTRY_ENTITY, dataEntry);

        // Header and data entry are written in one save, inside the transaction opened by
        // individualize.
        SaveServiceHelper.save(new DynamicObject[] {assignContext});
    }

    /**
     * Checks stop at the first failure, each returning PARAM_ERROR_CODE. An empty or null map
     * fails first; after that come uid, then dataNumbers (which must be a List), then
     * useOrgNumber. entityid and appid are not checked here.
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap) {

        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "paramMap is empty.");
        }

        if (null == paramMap.get(UID)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "uid is null.");
        }

        if (null == paramMap.get(DATA_NUMBERS)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers is null.");
        }

        if (!(paramMap.get(DATA_NUMBERS) instanceof List)) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "dataNumbers isn't List.");
        }

        // A blank check, so null, empty or whitespace-only values fail.
        if (StringUtils.isBlank(paramMap.get(USE_ORG_NUMBER))) {
            return CustomApiResult.fail(PARAM_ERROR_CODE, "useOrgNumber is null or empty.");
        }

        return CustomApiResult.success(null);
    }

}
