/*
 * Consumes queue messages whose body is a sync record uid, loads the matching master-data sync
 * record and dispatches it by operation type to the individualize, cancel-assign,
 * change-manage-right or assign service. A message is acknowledged only after its handler returns
 * normally. An empty body is discarded and a missing record is denied. A handler exception
 * discards the message and then records the failure through the assign service's static fail
 * marker, which also notifies the group tenant.
 */
package kd.bos.bd.ctsy.mq;

import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.pojo.SyncOpTypeEnum;
import kd.bos.bd.ctsy.service.CtsyAssignConsumerService;
import kd.bos.bd.ctsy.service.CtsyCancelAssignConsumerService;
import kd.bos.bd.ctsy.service.CtsyChangeManageRightConsumerService;
import kd.bos.bd.ctsy.service.CtsyIndividualizeConsumerService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 处理从主数据云消息队列中取出的待同步数据
 */
public class CtsyUseRecordMQConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(CtsyUseRecordMQConsumer.class);

    /**
     * Holds the same field key as the target tenant number in CtsyParam; records with this field
     * filled are never picked up by this consumer.
     */
    private static final String PRO_TARGET_TENANT_NUMBER = "tartenantnumber";

    private static final String SYSTEM_TYPE = "bos-bd-business";

    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker messageAcker) {

        LOGGER.info("mqMsgId:" + mqMsgId);
        if (null == body) {
            LOGGER.error("message body is null.");
            messageAcker.discard(mqMsgId);
            return;
        }

        // The uid match is combined with the target tenant number being empty or absent, so a
        // record that names a target tenant counts as not found even when its uid matches.
        QFilter[] filters = new QFilter[] {new QFilter(CtsyParam.UID, QCP.equals, body.toString()),
                QFilter.emptyOrNotExists(PRO_TARGET_TENANT_NUMBER)};
        DynamicObject syncRecord = BusinessDataServiceHelper.loadSingle(CtsyParam.CTSY_CTRL_STRATEGY_SYNC_ENTITY, filters);
        if (null == syncRecord) {
            LOGGER.error(String.format(ResManager.loadKDString("主数据同步记录[uid = %s]不存在...", "CtsyUseRecordMQConsumer_0",
                    SYSTEM_TYPE, new Object[0]), body));
            // A missing record is denied rather than discarded, the only path here that calls
            // deny.
            messageAcker.deny(mqMsgId);
            return;
        }

        // The operation type string is compared against the enum codes; any value other than
        // individualization, cancel assign or change manage right falls through to the assign
        // branch, including the assign code and a blank or unknown one.
        if (SyncOpTypeEnum.OP_INDIVIDUALIZATION.getOpType().equals(syncRecord.getString(CtsyParam.OPERATE_TYPE))) {
            // 个性化操作
            try {
                new CtsyIndividualizeConsumerService().handleIndividualize(syncRecord);
                // The ack comes only after the handler returns normally, so a thrown exception
                // skips it and the catch discards the message instead.
                messageAcker.ack(mqMsgId);
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("个性化同步异常...", "CtsyUseRecordMQConsumer_1", SYSTEM_TYPE, new Object[0]), e);
                // The message is discarded before the failure is recorded; the fail marker deletes
                // the sync record by uid and notifies the group tenant, or only saves a remark on
                // the record when no group tenant exists.
                messageAcker.discard(mqMsgId);
                CtsyAssignConsumerService.markFailAfterAssign(syncRecord,
                        ResManager.loadKDString("同步个性化信息失败，请联系管理员。", "CtsyUseRecordMQConsumer_2",
                                SYSTEM_TYPE, new Object[0]));
            }
        } else if (SyncOpTypeEnum.OP_CANCEL_ASSIGN.getOpType().equals(syncRecord.getString(CtsyParam.OPERATE_TYPE))) {
            try {
                String entityId = syncRecord.getString(CtsyParam.ENTITY_ID);
                new CtsyCancelAssignConsumerService(entityId).handleCancelAssign(syncRecord);
                messageAcker.ack(mqMsgId);
            } catch (Exception e) {
                LOGGER.error("取消分配关系同步异常...", e);
                messageAcker.discard(mqMsgId);
                CtsyAssignConsumerService.markFailAfterAssign(syncRecord,
                        ResManager.loadKDString("同步取消分配信息失败，请联系管理员。", "CtsyUseRecordMQConsumer_6",
                                SYSTEM_TYPE, new Object[0]));
            }
        } else if (SyncOpTypeEnum.OP_CHANGE_MANAGE_RIGHT.getOpType().equals(syncRecord.getString(CtsyParam.OPERATE_TYPE))) {
            // 给子租户转让数据管理权
            try {
                String entityId = syncRecord.getString(CtsyParam.ENTITY_ID);
                new CtsyChangeManageRightConsumerService(entityId).handleChangeManageRight(syncRecord);
                messageAcker.ack(mqMsgId);
            } catch (Exception e) {
                LOGGER.error("管理权转让同步异常...", e);
                messageAcker.discard(mqMsgId);
                CtsyAssignConsumerService.markFailAfterAssign(syncRecord,
                        ResManager.loadKDString("同步管理权转让失败，请联系管理员。", "CtsyUseRecordMQConsumer_7", SYSTEM_TYPE,
                                new Object[0]));
            }
        } else {
            // 处理分配
            try {
                String entityId = syncRecord.getString(CtsyParam.ENTITY_ID);
                new CtsyAssignConsumerService(entityId).handleAssign(syncRecord);
                messageAcker.ack(mqMsgId);
            } catch (Exception e) {
                LOGGER.error("分配关系同步异常...", e);
                messageAcker.discard(mqMsgId);
                CtsyAssignConsumerService.markFailAfterAssign(syncRecord,
                        ResManager.loadKDString("同步分配信息失败，请联系管理员。", "CtsyUseRecordMQConsumer_4", SYSTEM_TYPE,
                                new Object[0]));
            }
        }
    }
}
