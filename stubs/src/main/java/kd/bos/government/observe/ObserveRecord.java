/*
 * Stand-in for the host platform: the record of one observed operation (its data count against
 * the count's threshold), printed when it is closed.
 */
package kd.bos.government.observe;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObserveRecord implements AutoCloseable {

    private static final Log LOGGER = LogFactory.getLog("observe");

    private final String description;
    private final Date start;
    private long dataCount;
    private long dataCountThreshold;

    ObserveRecord(String description, Date start) {
        this.description = description;
        this.start = start;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public void setDataCountThreshold(long dataCountThreshold) {
        this.dataCountThreshold = dataCountThreshold;
    }

    @Override
    public void close() {
        LOGGER.info(String.format("%s: %d rows (threshold %d), %d ms", description, dataCount, dataCountThreshold,
                System.currentTimeMillis() - start.getTime()));
    }
}
