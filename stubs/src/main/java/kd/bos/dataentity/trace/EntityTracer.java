/*
 * Stand-in for the host platform: opens trace spans.
 */
package kd.bos.dataentity.trace;

public final class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type + "." + name);
    }
}
