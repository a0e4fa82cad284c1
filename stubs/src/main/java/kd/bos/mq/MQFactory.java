/*
 * Stand-in for the host platform: hands out publishers to the host's in-process queues
 * (kd.bos.host.MessageQueues).
 */
package kd.bos.mq;

import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return new MessagePublisher(queue);
    }
}
