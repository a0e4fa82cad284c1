/*
 * Stand-in for the host platform: the operation log. Entries are printed as they come and kept
 * in this process, where getLogs reads them back.
 */
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LogServiceHelper {

    private static final Log LOGGER = LogFactory.getLog("oplog");
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo log) {
        LOGS.add(log);
        LOGGER.info(log.toString());
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        logs.forEach(LogServiceHelper::addLog);
    }

    /** The entries logged so far, oldest first. */
    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }
}
