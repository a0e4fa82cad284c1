/*
 * Stand-in for the host platform: a trace span. It is never realtime, so callers add no tags.
 */
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {

    EntityTraceSpan() {
    }

    public boolean isRealtime() {
        return false;
    }

    public void addLocaleTag(String key, Object value) {
    }

    @Override
    public void close() {
    }
}
