/*
 * Stand-in for the host platform: posts messages to one in-process queue. publishInDbTranscation
 * posts only once the caller's open transaction has committed, and never if it rolls back.
 */
package kd.bos.mq;

import kd.bos.db.tx.TX;
import kd.bos.host.MessageQueues;

public class MessagePublisher {

    private final String queue;

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publish(Object message, String partitionValue) {
        MessageQueues.post(queue, message);
    }

    public void publishInDbTranscation(String routeKey, Object message, String partitionValue) {
        TX.afterCommit(() -> MessageQueues.post(queue, message));
    }

    public void close() {
    }
}
