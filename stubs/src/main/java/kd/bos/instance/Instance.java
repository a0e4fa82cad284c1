/*
 * Stand-in for the host platform: this node's deployment, the apps it serves, from the settings
 * instance.appids and instance.innerappids (comma-separated).
 */
package kd.bos.instance;

import kd.bos.host.Host;

public final class Instance {

    private Instance() {
    }

    public static String[] getAppIds() {
        return Host.setting("instance.appids", "").split(",");
    }

    public static String[] getInnerAppIds() {
        return Host.setting("instance.innerappids", "").split(",");
    }
}
