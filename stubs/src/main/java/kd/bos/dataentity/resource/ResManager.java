/*
 * Stand-in for the host platform: localized strings. loadKDString returns the text it is given;
 * getKDString looks its key up in resources this project does not hold, so it answers with the key
 * and its arguments.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import java.util.Arrays;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static String getKDString(String resourceId, String projectName, Object... args) {
        return args == null || args.length == 0 ? resourceId : resourceId + Arrays.toString(args);
    }
}
