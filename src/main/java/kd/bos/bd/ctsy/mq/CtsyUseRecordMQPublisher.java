/*
 * Publishes the uid of a cross-tenant sync record saved on a child tenant to the use-record queue,
 * where CtsyUseRecordMQConsumer loads the record by uid and applies it. The message goes out only
 * once the caller's transaction has committed, so the consumer always finds the record, and a
 * rolled-back save publishes nothing. Messages are partitioned by entity.
 */
package kd.bos.bd.ctsy.mq;

import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

/**
 * 跨租户同步记录消息发布
 */
public class CtsyUseRecordMQPublisher {

    /**
     * 跨租户同步记录队列
     */
    public static final String QUEUE = "kd.base.bd.ctsy.userecord_queue";

    private CtsyUseRecordMQPublisher() {
    }

    /**
     * 事务提交后发布同步记录
     *
     * @param entityId 实体标识
     * @param uid 同步记录唯一标识
     */
    public static void publish(String entityId, String uid) {
        MessagePublisher publisher = MQFactory.get().createPartitionPublisher("base", QUEUE, PartitionStrategy.APP_ID);
        try {
            publisher.publishInDbTranscation(DBRoute.basedata.getRouteKey(), uid, entityId);
        } finally {
            publisher.close();
        }
    }
}
