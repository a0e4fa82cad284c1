/*
 * Stand-in for the host platform: watches configuration keys. The stand-in's settings are read
 * once at start and do not change while it runs, so a registered observer is never called.
 */
package kd.bos.util;

import java.util.function.BiConsumer;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, Object> observer) {
    }
}
