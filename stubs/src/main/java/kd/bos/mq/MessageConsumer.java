/*
 * Stand-in for the host platform: a queue's consumer, named for its queue in the registration file
 * host/registrations.properties. It answers every delivery through the acker.
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker acker);
}
