/*
 * Stand-in for the host platform: one traced stretch of work. A span is realtime (takes tags)
 * when debug logging is on; closing it then logs its tags and how long it took.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog("trace");

    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private final long start = System.nanoTime();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public boolean isRealtime() {
        return LOGGER.isDebugEnabled();
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (isRealtime()) {
            LOGGER.debug(name + " " + tags + " took " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
