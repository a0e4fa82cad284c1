/*
 * Takes and frees the host's data mutex for a batch of base data records of one entity, so that
 * two operations never work on the same record at once. A batch request takes every record that
 * is free and hands back only the records it could not take, with the reason.
 */
package kd.bos.bd.utils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mutex.DataMutex;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;

/**
 * 基础资料数据互斥锁Utils
 */
public class BaseDataMutexUtils {

    private BaseDataMutexUtils() {
    }

    /**
     * 批量申请互斥锁
     *
     * @param entityId     实体标识
     * @param operationKey 操作标识
     * @param mutexIds     互斥数据标识
     * @return 申请失败的互斥结果
     */
    public static List<DataMutexResult> batchRequireAndReturnFailMutex(String entityId, String operationKey,
                                                                        Set<String> mutexIds) {
        if (CollectionUtils.isEmpty(mutexIds)) {
            return Collections.emptyList();
        }
        return DataMutex.batchRequire(entityId, operationKey, mutexIds).stream()
                .filter(result -> !result.isSuccess()).collect(Collectors.toList());
    }

    /**
     * 批量释放互斥锁
     *
     * @param entityId     实体标识
     * @param mutexIds     互斥数据标识
     * @param operationKey 操作标识
     */
    public static void batchRelease(String entityId, Set<String> mutexIds, String operationKey) {
        if (CollectionUtils.isEmpty(mutexIds)) {
            return;
        }
        DataMutex.batchRelease(entityId, operationKey, mutexIds);
    }
}
