/*
 * Stand-in for the host platform: opens a trace span. The stand-in has no live tracing, so spans
 * are never realtime.
 */
package kd.bos.dataentity.trace;

public final class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
