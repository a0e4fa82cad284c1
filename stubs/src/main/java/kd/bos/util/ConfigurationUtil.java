/*
 * Stand-in for the host platform: the cluster's configuration. A key's value comes from the host's
 * settings (Host.setting); when one is set, it is made a system property and the observer is told
 * at once. Nothing changes it later in this process.
 */
package kd.bos.util;

import java.util.function.BiConsumer;

import kd.bos.host.Host;

public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    public static void observeChange(String key, BiConsumer<String, String> observer) {
        String value = Host.setting(key, null);
        if (value != null) {
            System.setProperty(key, value);
            observer.accept(key, value);
        }
    }
}
