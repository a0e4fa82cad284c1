/*
 * Stand-in for the host platform: the running instance and the apps it serves, from the settings
 * instance.appids and instance.innerappids (comma-separated, empty by default).
 */
package kd.bos.instance;

import java.util.Arrays;

import kd.bos.host.Host;

public final class Instance {

    private Instance() {
    }

    public static String[] getAppIds() {
        return ids("instance.appids");
    }

    public static String[] getInnerAppIds() {
        return ids("instance.innerappids");
    }

    private static String[] ids(String key) {
        return Arrays.stream(Host.setting(key, "").split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .toArray(String[]::new);
    }
}
