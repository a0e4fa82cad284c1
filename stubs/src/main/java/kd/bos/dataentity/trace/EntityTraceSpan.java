/*
 * Stand-in for the host platform: one traced stretch of work; closing it logs (at debug level)
 * how long it took.
 */
package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog("trace");

    private final String name;
    private final long start = System.nanoTime();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
        }
    }
}
