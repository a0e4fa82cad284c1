/*
 * Stand-in for the host platform: starts observe records of operations.
 */
package kd.bos.government.observe;

import java.util.Date;
import java.util.Map;

public final class ObserveReporter {

    private ObserveReporter() {
    }

    public static ObserveRecord startRecord(String app, String entity, String scene, Date start, Map<String, Object> tags) {
        return new ObserveRecord(String.join(" ", app, scene, entity, tags.toString()), start);
    }
}
