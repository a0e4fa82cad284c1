/*
 * Keeps per-organisation RoaringBitmap use-relation bits for base-data entities in a distributed
 * cache, one cache type per account and entity, keyed by organisation id. Bits are serialised with
 * Kryo and stored as ISO-8859-1 strings, which map every byte to one char so the bytes survive the
 * round trip. Large reads and writes are split into BATCH_MAX slices that run on the shared
 * base-data thread pool and are merged on the calling thread. Bits loaded from database rows
 * become objects through createBaseDataUseRelBit, either directly or inside the nested Callable.
 * useBitTableHandler makes sure the table holding those rows exists before anyone uses it.
 */
package kd.bos.bd.engine;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * <p>Description:  基础资料使用关系引擎抽象类</p>
 */
@SdkInternal
public abstract class AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataUseRelEngine.class);

    /**
     * One shared cache region for both the bit entries and the table-exists markers; they stay
     * apart only because their type strings differ.
     */
    private static DistributeSessionlessCache BASE_DATA_CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("BASE_DATA_USE_REL", false);

    /**
     * Drops every organisation's entry for the entity under the current account; returns early
     * when the cache lists no keys.
     */
    public static void removeAllRelBitCache(String entity) {
        String type = getBaseDataBitCacheType(entity);
        List<String> keys = BASE_DATA_CACHE.getKeys(type);
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }
        BASE_DATA_CACHE.remove(type, keys.toArray(new String[0]));
    }

    public static void removeRelBitCache(String entity, Long orgId) {
        String type = getBaseDataBitCacheType(entity);
        BASE_DATA_CACHE.remove(type, orgId.toString());
    }

    /**
     * 从分布式缓存中获取基础资料使用关系
     *
     * @param entity 实体ID
     * @param orgIds 组织 id
     * @return 基础资料使用关系
     * @throws ExecutionException
     * @throws InterruptedException
     */
    static Map<Long, BaseDataUseRelBit> queryUseRelBitFromCache(String entity, Collection<Long> orgIds) throws ExecutionException, InterruptedException {
        // An empty id list skips the cache call entirely.
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        String[] keys = new String[orgIds.size()];
        int i = 0;
        for (Long orgId : orgIds) {
            keys[i] = String.valueOf(orgId);
            i++;
        }
        List<String> cacheValues = BASE_DATA_CACHE.get(getBaseDataBitCacheType(entity), keys);
        // Null entries are dropped so only hits are deserialised; absent organisations are simply
        // missing from the result.
        cacheValues.removeIf(Objects::isNull);
        if (CollectionUtils.isEmpty(cacheValues)) {
            return new HashMap<>(0);
        }
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(orgIds.size());
        int size = cacheValues.size();
        // The check is strictly less-than here but less-or-equal in updateCache, so exactly
        // BATCH_MAX values take the pooled path as a single page.
        if (size < BaseDataCommon.BATCH_MAX) {
            useRelBitMap.putAll(cacheDeserializer(cacheValues));
        } else {
            // Ceiling division: with 250 values and a batch max of 100, totalPage is 3 and the
            // pages cover 0-100, 100-200 and 200-250.
            int totalPage = size % BaseDataCommon.BATCH_MAX > 0 ? size / BaseDataCommon.BATCH_MAX + 1 : size / BaseDataCommon.BATCH_MAX;
            List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(totalPage);
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                int fromIndex = pageNo * BaseDataCommon.BATCH_MAX;
                int toIndex = Math.min((pageNo + 1) * BaseDataCommon.BATCH_MAX, size);
                // Each task reads its own subList view of cacheValues, and the list is not changed
                // while the tasks run.
                List<String> values = cacheValues.subList(fromIndex, toIndex);
                futures.add(BaseDataThreadPools.submit(() -> cacheDeserializer(values), BaseDataTaskType.CTRL_BIT_DES_TASK));
            }
            // future.get() waits for each page in order; a failure in any task comes out of this
            // method as an ExecutionException.
            for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
                useRelBitMap.putAll(future.get());
            }
        }
        return useRelBitMap;
    }

    /**
     * 更新单个基础数据
     *
     * @param entityId   实体 ID
     * @param orgId      组织 ID
     * @param bit        基础资料使用关系
     */
    static void updateCacheSingle(String entityId, Long orgId, BaseDataUseRelBit bit) {
        // 60 * 24 * 60 seconds is 86400, so each entry expires after one day unless it is written
        // again.
        String newCacheValue = new String(KryoSerializerUtils.cacheSerializer(bit), StandardCharsets.ISO_8859_1);
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entityId), String.valueOf(orgId), newCacheValue, 60 * 24 * 60, TimeUnit.SECONDS);
    }

    /**
     * 更新缓存数据
     *
     * @param entity    实体ID
     * @param values    待更新数据
     * @throws ExecutionException
     * @throws InterruptedException
     */
    static void updateCache(String entity, Collection<BaseDataUseRelBit> values) throws ExecutionException, InterruptedException {
        Map<String, String> cacheData = new HashMap<>(values.size());
        // Batches of up to BATCH_MAX are serialised on the calling thread and written in one put.
        if (values.size() <= BaseDataCommon.BATCH_MAX) {
            cacheData.putAll(cacheDataSerializer(values));
            BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity), cacheData, 60 * 24 * 60, TimeUnit.SECONDS);
            return;
        }
        List<Future<Map<String, String>>> futures = new ArrayList<>(10);
        List<BaseDataUseRelBit> params = new ArrayList<>(BaseDataCommon.BATCH_MAX);
        for (BaseDataUseRelBit relBit : values) {
            params.add(relBit);
            if (params.size() == BaseDataCommon.BATCH_MAX) {
                // A copy is handed to the task because params is cleared right after submission;
                // sharing it would let the task see an emptied or refilled list.
                List<BaseDataUseRelBit> threadParams = new ArrayList<>(params);
                futures.add(BaseDataThreadPools.submit(() -> cacheDataSerializer(threadParams), BaseDataTaskType.CTRL_BIT_SER_TASK));
                params.clear();
            }
        }
        // The final partial batch is serialised on the calling thread while the pooled tasks run.
        if (!params.isEmpty()) {
            cacheData.putAll(cacheDataSerializer(params));
        }
        if (!futures.isEmpty()) {
            for (Future<Map<String, String>> future : futures) {
                cacheData.putAll(future.get());
            }
        }
        // All batches go out in one multi-entry put, so nothing is written if any serialisation
        // task fails.
        BASE_DATA_CACHE.put(getBaseDataBitCacheType(entity), cacheData, 60 * 24 * 60, TimeUnit.SECONDS);
    }

    /**
     * 删除缓存数据
     *
     * @param entity 实体ID
     * @param values 待删除数据
     */
    static void deleteCache(String entity, Collection<BaseDataUseRelBit> values) {
        if (values.isEmpty()) {
            return;
        }
        String[] keys = new String[values.size()];
        int index = 0;
        for (BaseDataUseRelBit value : values) {
            // Keys are the organisation ids, matching the keys that updateCache writes.
            keys[index] = value.getOrgId().toString();
            index++;
        }
        BASE_DATA_CACHE.remove(getBaseDataBitCacheType(entity), keys);
    }

    /**
     * 创建基础资料使用关系位图对象
     *
     * @param dto 位图数据传输对象
     * @return 基础资料使用关系位图对象
     * @throws SQLException
     */
    static BaseDataUseRelBit createBaseDataUseRelBit(UseRelBitDTO dto) throws SQLException {
        BaseDataUseRelBit baseDataUseRelBit = new BaseDataUseRelBit();
        baseDataUseRelBit.setOrgId(dto.getOrgId());
        Blob blob = dto.getBlob();
        // A Blob is read from position 1, its first byte, and its length is cast to int; without a
        // Blob the DTO's raw bytes are used.
        byte[] bytes = null == blob ? dto.getBytes() : blob.getBytes(1, (int) blob.length());
        // 反序列化
        RoaringBitmap roaringBitmap = KryoSerializerUtils.desRoaringBitmapByteArr(bytes);
        if (null != roaringBitmap) {
            // runOptimize switches containers to run-length form where that is smaller; a null
            // bitmap is stored as it is.
            roaringBitmap.runOptimize();
        }
        baseDataUseRelBit.setBit(roaringBitmap);
        return baseDataUseRelBit;
    }

    /**
     * Results are keyed by the orgId inside each deserialised object, not by the requested key,
     * and entries that deserialise to null are skipped.
     */
    private static Map<Long, BaseDataUseRelBit> cacheDeserializer(List<String> cacheValues) {
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(cacheValues.size());
        for (String cacheValue : cacheValues) {
            byte[] bytes = cacheValue.getBytes(StandardCharsets.ISO_8859_1);
            BaseDataUseRelBit useRelBit = KryoSerializerUtils.cacheDeserializer(bytes);
            if (null == useRelBit) {
                continue;
            }
            useRelBitMap.put(useRelBit.getOrgId(), useRelBit);
        }
        return useRelBitMap;
    }

    private static Map<String, String> cacheDataSerializer(Collection<BaseDataUseRelBit> useRelBitList) {

        Map<String, String> cacheData = new HashMap<>(useRelBitList.size());
        for (BaseDataUseRelBit relBit : useRelBitList) {
            byte[] bytes = KryoSerializerUtils.cacheSerializer(relBit);
            cacheData.put(relBit.getOrgId().toString(), new String(bytes, StandardCharsets.ISO_8859_1));
        }
        return cacheData;
    }

    /**
     * Gives "bd_<accountId>_<entityId>", so entries of different accounts never collide; a
     * RequestContext must be set on the calling thread.
     */
    private static String getBaseDataBitCacheType(String entityId) {
        RequestContext context = RequestContext.get();
        return String.format("bd_%s_%s", context.getAccountId(), entityId);
    }

    static void useBitTableHandler(String tableName, DBRoute route, String entity) {

        // Upper-casing first means callers that differ only in case share one cache marker.
        tableName = tableName.toUpperCase();
        // 在缓存中获取表是否存在
        String accountId = RequestContext.get().getAccountId();
        String type = String.format("bd_use_bit_table_%s", accountId);
        // A fast check without the lock: once a marker exists, no lock or database call is made.
        if (StringUtils.isNotBlank(BASE_DATA_CACHE.get(type, tableName))) {
            return;
        }
        // 利用分布式锁，防止多次创建
        String lockKey = String.format("bd_use_bit_table_%s_%s", accountId, entity);
        // The lock is per account and entity, while the marker is per table name.
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // Checked again under the lock, because another node may have created the table while
            // this thread waited.
            if (StringUtils.isNotBlank(BASE_DATA_CACHE.get(type, tableName))) {
                return;
            }
            // 缓存中没有记录时，再检查数据库中表是否已存在
            if (DB.exitsTable(route, tableName)) {
                // Markers use Integer.MAX_VALUE seconds, so in practice they never expire.
                BASE_DATA_CACHE.put(type, tableName, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.SECONDS);
                return;
            }
            String createTableSqlFormat = "CREATE TABLE %s (FORGID BIGINT NOT NULL, FDATA BLOB NOT NULL, CONSTRAINT PK_%s PRIMARY KEY (FORGID))";
            String createBitTableSql = String.format(createTableSqlFormat, tableName, tableName);
            DB.execute(route, createBitTableSql);
            BASE_DATA_CACHE.put(type, tableName, Boolean.TRUE.toString(), Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("创建位图表失败...", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Turns a slice of database DTOs into bits on a pool thread, keyed by the DTO's orgId, with
     * the last one winning when ids repeat.
     */
    static class UseRelBitDtoDeserializerCallable implements Callable<Map<Long, BaseDataUseRelBit>> {

        private List<UseRelBitDTO> dtoList;

        UseRelBitDtoDeserializerCallable(List<UseRelBitDTO> dtoList) {
            this.dtoList = dtoList;
        }

        @Override
        public Map<Long, BaseDataUseRelBit> call() throws Exception {
            Map<Long, BaseDataUseRelBit> map = new HashMap<>(dtoList.size());
            for (UseRelBitDTO useRelBitDTO : this.dtoList) {
                BaseDataUseRelBit baseDataUseRelBit = createBaseDataUseRelBit(useRelBitDTO);
                map.put(useRelBitDTO.getOrgId(), baseDataUseRelBit);
            }
            // Clears the list it was given, which empties the caller's list as well, since the
            // constructor keeps that list rather than a copy.
            this.dtoList.clear();
            return map;
        }
    }
}
