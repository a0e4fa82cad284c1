/*
 * Stand-in for the host platform: how a consumer answers a delivery. ack: done; deny: deliver it
 * again; discard: drop it.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String mqMsgId);

    void deny(String mqMsgId);

    void discard(String mqMsgId);
}
