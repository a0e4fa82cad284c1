/*
 * Stand-in for the host platform: the data mutex that keeps two operations off the same record.
 * In-process: a record of an entity is held by one operation until that operation releases it.
 */
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.service.operation.validate.DataMutexResult;

public final class DataMutex {

    /** entity + "/" + data id to the operation that holds it */
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();

    private DataMutex() {
    }

    /** Takes each record that is free; one result per record, failed where another operation holds it. */
    public static List<DataMutexResult> batchRequire(String entityKey, String operationKey, Collection<String> dataIds) {
        List<DataMutexResult> results = new ArrayList<>(dataIds.size());
        for (String dataId : dataIds) {
            String holder = HELD.putIfAbsent(entityKey + "/" + dataId, operationKey);
            results.add(holder == null ? new DataMutexResult(dataId, true, null)
                    : new DataMutexResult(dataId, false, "data " + dataId + " of " + entityKey
                            + " is locked by operation " + holder));
        }
        return results;
    }

    /** Frees the records this operation holds. */
    public static void batchRelease(String entityKey, String operationKey, Collection<String> dataIds) {
        for (String dataId : dataIds) {
            HELD.remove(entityKey + "/" + dataId, operationKey);
        }
    }
}
