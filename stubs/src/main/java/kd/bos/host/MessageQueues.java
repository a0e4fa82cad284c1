/*
 * Stand-in for the host platform: the in-process message queues. Which consumer listens on which
 * queue is read from host/registrations.properties (queue=consumer class), shipped with the
 * module. Messages are delivered in order on one dispatcher thread, under the publisher's request
 * context (on a pool of kd.bos.threads.ThreadPools, so that the start waits for it); a denied or
 * failed delivery is delivered again (resend) up to mq.redeliver times
 * (default 5), then dropped. Every outcome is printed to stderr.
 */
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.threads.ThreadPools;

public final class MessageQueues {

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    /** Last outcome per message id: ack, deny, discard, failed or dropped. */
    private static final Map<String, String> OUTCOMES = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static final ExecutorService DISPATCHER = ThreadPools.newExecutorService("mq-dispatcher", 1);
    private static int pending;

    private MessageQueues() {
    }

    /** Posts a message to a queue and returns its message id. */
    public static String post(String queue, Object body) {
        String id = queue + "#" + IDS.incrementAndGet();
        post(queue, body, id, 0, RequestContext.get().copy());
        return id;
    }

    /** Waits until every posted message, redeliveries included, has been delivered. */
    public static synchronized void awaitIdle() throws InterruptedException {
        while (pending > 0) {
            MessageQueues.class.wait();
        }
    }

    public static String outcome(String mqMsgId) {
        return OUTCOMES.get(mqMsgId);
    }

    private static synchronized void post(String queue, Object body, String id, int attempt, RequestContext context) {
        pending++;
        DISPATCHER.execute(() -> {
            try {
                deliver(queue, body, id, attempt, context);
            } finally {
                done();
            }
        });
    }

    private static synchronized void done() {
        pending--;
        MessageQueues.class.notifyAll();
    }

    private static void deliver(String queue, Object body, String id, int attempt, RequestContext context) {
        RequestContext.set(context);
        String[] answer = new String[1];
        MessageAcker acker = new MessageAcker() {
            public void ack(String mqMsgId) {
                answer[0] = "ack";
            }

            public void deny(String mqMsgId) {
                answer[0] = "deny";
            }

            public void discard(String mqMsgId) {
                answer[0] = "discard";
            }
        };
        try {
            consumer(queue).onMessage(body, id, attempt > 0, acker);
        } catch (Throwable e) {
            System.err.println("mq " + id + " consumer failed: " + e);
            answer[0] = "failed";
        }
        String outcome = answer[0] == null ? "unanswered" : answer[0];
        if (("deny".equals(outcome) || "failed".equals(outcome))
                && attempt < Integer.parseInt(Host.setting("mq.redeliver", "5"))) {
            post(queue, body, id, attempt + 1, context);
        } else if ("deny".equals(outcome) || "failed".equals(outcome)) {
            outcome = "dropped";
        }
        OUTCOMES.put(id, outcome);
        System.err.println("mq " + id + (attempt > 0 ? " (resend " + attempt + ")" : "") + ": " + outcome);
    }

    private static MessageConsumer consumer(String queue) {
        return CONSUMERS.computeIfAbsent(queue, q -> {
            String type = Host.registration(q);
            if (type == null) {
                throw new IllegalStateException("no consumer registered for queue " + q);
            }
            try {
                return (MessageConsumer) Class.forName(type.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
