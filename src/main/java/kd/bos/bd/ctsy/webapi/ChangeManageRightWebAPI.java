/*
 * Exposes a POST endpoint that records a management-right transfer request as a control-strategy
 * sync context and then publishes a use-record message for it. changeManageRight first runs
 * validateParamIsNotNull, which stops at the first failed check. It then opens its own transaction
 * and calls saveChangeManageRightContextInfo. That method resolves the operating organization and
 * saves one ctsy_ctrlstrategy_sync record holding a data-number entry and a target-organization
 * entry. Any exception thrown during the save or the publish rolls the transaction back and is
 * returned as a 500 failure.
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
 * 转让管理权入口
 */
@ApiController(value = "ChangeManageRightWebAPI", desc = "MLang_bos-bd-business_ChangeManageRightWebAPI_0")
public class ChangeManageRightWebAPI implements IBillWebApiPlugin {

    private static final Log LOGGER = LogFactory.getLog(ChangeManageRightWebAPI.class);
    private static final String BOS_ORG_ENTITY = "bos_org";

    /**
     * Field written on each row of the target-organization entry.
     */
    private static final String ORG_NUMBER = "orgnumber";

    /**
     * Checks run in a fixed order and the first failure returns code 400 with its message. For
     * example, a map holding only entityid fails with "uid is null." before the later keys are
     * looked at.
     */
    private static CustomApiResult<String> validateParamIsNotNull(Map<String, Object> paramMap) {

        if (CollectionUtils.isEmpty(paramMap)) {
            return CustomApiResult.fail("400", "paramMap is empty.");
        }

        if (null == paramMap.get("entityid")) {
            return CustomApiResult.fail("400", "entityid is null.");
        }

        if (null == paramMap.get("uid")) {
            return CustomApiResult.fail("400", "uid is null.");
        }

        if (null == paramMap.get("orgNumbers")) {
            return CustomApiResult.fail("400", "orgNumbers is null.");
        }

        // orgNumbers and dataNumbers must arrive as List instances; a list given as a JSON string
        // is rejected here.
        if (!(paramMap.get("orgNumbers") instanceof List)) {
            return CustomApiResult.fail("400", "orgNumbers isn't List.");
        }

        if (null == paramMap.get("dataNumbers")) {
            return CustomApiResult.fail("400", "dataNumbers is null.");
        }

        if (!(paramMap.get("dataNumbers") instanceof List)) {
            return CustomApiResult.fail("400", "dataNumbers isn't List.");
        }

        // A blank check, so null, empty or whitespace-only values all fail.
        if (StringUtils.isBlank(paramMap.get("useOrgNumber"))) {
            return CustomApiResult.fail("400", "useOrgNumber is null or empty.");
        }

        if (StringUtils.isBlank(paramMap.get("targetOrgNumber"))) {
            return CustomApiResult.fail("400", "targetOrgNumber is null or empty.");
        }

        // A successful result with a null payload means the input passed; the caller tests
        // isStatus.
        return CustomApiResult.success(null);
    }


    /**
     * 转让管理权
     *
     * @param paramMap Map<String, Object>
     * @return 调用结果
     */
    @ApiPostMapping(value = "/base/changeManageRight", desc = "MLang_bos-bd-business_ChangeManageRightWebAPI_0")
    public CustomApiResult<String> changeManageRight(
            @ApiParam(value = "key is entityid,useOrgNumber,dataNumbers,orgNumbers,uid", required = true)
            Map<String, Object> paramMap) {

        CustomApiResult<String> validatedParamResult = validateParamIsNotNull(paramMap);
        if (!validatedParamResult.isStatus()) {
            return validatedParamResult;
        }

        // requiresNew gives this work its own transaction, separate from any transaction the
        // caller already has.
        try (TXHandle tx = TX.requiresNew("save_change_manage_right_context_tx")) {
            try {
                // Validation has already rejected a null uid, so toString here cannot meet null.
                String uid = paramMap.get("uid").toString();
                String entityId = Optional.ofNullable(paramMap.get("entityid")).map(Object::toString).orElse("");
                // 1.保存转让管理权上下文信息
                saveChangeManageRightContextInfo(paramMap, uid, entityId);
                // 2.发送MQ
                CtsyUseRecordMQPublisher.publish(entityId, uid);
            } catch (KDBizException e) {
                // Marking rollback before the handle closes undoes the context save. A business
                // exception's own message is returned unchanged.
                tx.markRollback();
                LOGGER.error("保存管理权转让上下文信息失败...", e);
                return CustomApiResult.fail("500", e.getMessage());
            } catch (Exception ex) {
                // Any other exception is wrapped in the localized template, with the exception
                // message filling %s.
                tx.markRollback();
                LOGGER.error("保存管理权转让上下文信息失败...", ex);
                return CustomApiResult.fail("500",
                        String.format(ResManager.loadKDString(
                            "保存分配上下文信息失败：%s", "ChangeManageRightWebAPI_0", "bos-bd-business"),
                                ex.getMessage()));
            }
        }
        // Also reached when the operating organization was not found, because that branch returns
        // without throwing.
        return CustomApiResult.success(null);
    }

    /**
     * 保存转让管理权上下文信息
     *
     * @param paramMap Map<String, Object>
     * @param uid String
     * @param entityId String
     */
    private void saveChangeManageRightContextInfo(Map<String, Object> paramMap, String uid, String entityId) {
        // 控制策略同步上下文
        DynamicObject ctrlStrategySync = BusinessDataServiceHelper.newDynamicObject("ctsy_ctrlstrategy_sync");
            // 操作组织标识（使用控制策略）
        String useOrgNumber = paramMap.get("useOrgNumber").toString();
        QFilter[] filters = {new QFilter("number", "=", useOrgNumber)};
        // Looks up the organization by number, loading only its id and reading through the cache.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG_ENTITY, "id", filters);
        // With no matching organization, the uid is marked as failed through markMainTenant with
        // the localized message and nothing is saved. The caller still publishes the message and
        // reports success.
        if (null == org) {
            String errorMsg = ResManager.loadKDString(
                "操作组织在子租户中不存在。",
                "ChangeManageRightWebAPI_1",
                "bos-bd-business"
            );
            LOGGER.error(errorMsg);
            CtsyCommonService.markMainTenant(uid, CtsyRecordSyncStatus.FAIL.getStatus(),
                errorMsg, Collections.emptyMap());
            return;
        }
        // Stores the loaded organization object as the reference, not only its number.
        ctrlStrategySync.set("oporgid", org);
        // 操作类型标识
        ctrlStrategySync.set("optype", SyncOpTypeEnum.OP_CHANGE_MANAGE_RIGHT.getOpType());
        // 实体标识
        ctrlStrategySync.set("entityid", entityId);
        // appid is optional and is never validated; when it is absent an empty string is stored.
        ctrlStrategySync.set("appid",
                Optional.ofNullable(paramMap.get("appid")).map(Object::toString).orElse(""));
        // 唯一标识
        ctrlStrategySync.set("uid", uid);
        // 同步状态（已同步）
        ctrlStrategySync.set("syncstatus", CtsyRecordSyncStatus.SYNCHRONIZED.getStatus());
        // 业务数据
        DynamicObjectCollection dataEntry = ctrlStrategySync.getDynamicObjectCollection("dataentryentity");
        //noinspection unchecked
        List<Object> dataNumberObjList =
                (List<Object>) paramMap.get("dataNumbers");
        // Null elements are dropped and the rest are turned into strings. For example, three
        // elements with one null give two rows. Duplicates are kept, each as its own row.
        List<String> dataNumberList = dataNumberObjList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());
        dataNumberList.forEach(n -> dataEntry.addNew().set("number", n));
        // Sets the filled collection back on the record before the save.
        ctrlStrategySync.set("dataentryentity", dataEntry);
        // 目标组织
        DynamicObjectCollection orgEntry = ctrlStrategySync.getDynamicObjectCollection("orgentryentity");
        //noinspection unchecked
        List<Object> orgNumberObjList =
                (List<Object>) paramMap.get("orgNumbers");
        List<String> orgNumberList = orgNumberObjList.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.toList());
        orgNumberList.forEach(n -> orgEntry.addNew().set(ORG_NUMBER, n));
        ctrlStrategySync.set("orgentryentity", orgEntry);
        // A single save writes the header together with both entries, inside the transaction
        // opened by changeManageRight.
        SaveServiceHelper.save(new DynamicObject[] {ctrlStrategySync});
    }

}
