/*
 * Stand-in for the host platform: the operation log. Entries are printed as they come.
 */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog("oplog");

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo log) {
        LOGGER.info(log.toString());
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        logs.forEach(LogServiceHelper::addLog);
    }
}
