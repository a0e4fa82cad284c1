/*
 * Reads the per-org use-relation bitmaps of a base-data entity. Orgs are looked up in the
 * distributed cache first; those it misses are read from the entity's _bit table (FORGID, FDATA)
 * in slices of BATCH_MAX ids, turned into bitmaps on the calling thread or, past one slice, on the
 * base-data pool, and put back into the cache once the open transaction (if any) commits, so that
 * uncommitted rows never reach it. On top of the bitmaps it answers an org's set bit indexes, the
 * union of several orgs' indexes, and the bitmaps of every control unit (CU) in the view that
 * the entity's default control strategy names.
 */
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.UseRelBitDTO;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * <p>Description:  基础资料使用关系查询引擎</p>
 */
@SdkInternal
public class BaseDataUseRelQueryEngine extends AbstractBaseDataUseRelEngine {

    private static final Log LOGGER = LogFactory.getLog(BaseDataUseRelQueryEngine.class);

    /**
     * 查询组织的使用关系位图
     *
     * @param orgIds 组织 id
     * @param entity 实体ID
     * @return key：组织ID，value：使用关系位图；没有位图的组织不在其中
     */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity) throws Exception {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        return getRelBitMapByOrgIds(orgIds, entity, dt.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX,
                DBRoute.of(dt.getDBRouteKey()));
    }

    /**
     * 查询组织的使用关系位图
     *
     * @param orgIds    组织 id
     * @param entity    实体ID
     * @param tableName 位图表
     * @param route     位图表所在的库
     * @return key：组织ID，value：使用关系位图
     */
    public static Map<Long, BaseDataUseRelBit> getRelBitMapByOrgIds(Collection<Long> orgIds, String entity, String tableName,
                                                                   DBRoute route) throws Exception {
        useBitTableHandler(tableName, route, entity);
        Map<Long, BaseDataUseRelBit> useRelBitMap = queryUseRelBitFromCache(entity, orgIds);
        Set<Long> missIds = new LinkedHashSet<>(orgIds);
        missIds.removeAll(useRelBitMap.keySet());
        if (!missIds.isEmpty()) {
            Map<Long, BaseDataUseRelBit> loaded = queryUseRelBitFromTable(missIds, tableName, route);
            if (!loaded.isEmpty()) {
                updateCacheAfterCommit(entity, loaded.values());
            }
            useRelBitMap.putAll(loaded);
        }
        return useRelBitMap;
    }

    /**
     * 查询实体管控视图下所有管控单元的使用关系位图
     *
     * @param entity 实体ID
     * @return key：管控单元组织ID，value：使用关系位图
     */
    public static Map<Long, BaseDataUseRelBit> getCURelBitMapByEntity(String entity) throws Exception {
        String sql = "select s.forgid from t_org_structure s inner join t_bd_defaultctrlstrategy c on c.fctrlview = s.fviewid"
                + " where c.fbasedataid = ? and s.fisctrlunit = '1'";
        List<Long> cuOrgIds = DB.query(DBRoute.base, sql, new Object[]{entity}, rs -> {
            List<Long> ids = new ArrayList<>(16);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        return getRelBitMapByOrgIds(cuOrgIds, entity);
    }

    public static Map<Long, RoaringBitmap> getOrgUseRelBitMapByOrgIds(Collection<Long> orgIds, String entity) throws Exception {
        Map<Long, RoaringBitmap> bitMap = new HashMap<>(orgIds.size());
        getRelBitMapByOrgIds(orgIds, entity).forEach((orgId, relBit) -> bitMap.put(orgId, relBit.getBit()));
        return bitMap;
    }

    /**
     * 查询组织可使用的基础资料位图索引
     */
    public static List<Integer> getUseBaseDataIndexByOrgId(Long orgId, String entity) throws Exception {
        int[] indexes = getUseBaseDataIndexArrByOrgId(orgId, entity);
        List<Integer> indexList = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            indexList.add(index);
        }
        return indexList;
    }

    public static int[] getUseBaseDataIndexArrByOrgId(Long orgId, String entity) throws Exception {
        return getUseBaseDataIndexArrByOrgId(Collections.singleton(orgId), entity);
    }

    /**
     * 查询多个组织可使用的基础资料位图索引（并集，升序）
     */
    public static int[] getUseBaseDataIndexArrByOrgId(Collection<Long> orgIds, String entity) throws Exception {
        RoaringBitmap union = new RoaringBitmap();
        for (BaseDataUseRelBit relBit : getRelBitMapByOrgIds(orgIds, entity).values()) {
            if (null != relBit.getBit()) {
                union.or(relBit.getBit());
            }
        }
        return union.toArray();
    }

    public static Set<Integer> getAllUseBitByOrgIds(Collection<Long> orgIds, String entity) {
        int[] indexes;
        try {
            indexes = getUseBaseDataIndexArrByOrgId(orgIds, entity);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        Set<Integer> indexSet = new HashSet<>(indexes.length);
        for (int index : indexes) {
            indexSet.add(index);
        }
        return indexSet;
    }

    /**
     * Reads the rows of the given orgs, BATCH_MAX ids per query. One slice of rows becomes bits on
     * the calling thread; more slices go to the pool, one task each.
     */
    private static Map<Long, BaseDataUseRelBit> queryUseRelBitFromTable(Collection<Long> orgIds, String tableName,
                                                                       DBRoute route) throws Exception {
        List<Long> ids = new ArrayList<>(orgIds);
        List<UseRelBitDTO> dtoList = new ArrayList<>(ids.size());
        for (int from = 0; from < ids.size(); from += BaseDataCommon.BATCH_MAX) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("select forgid, fdata from " + tableName + " where")
                    .appendIn("forgid", ids.subList(from, Math.min(from + BaseDataCommon.BATCH_MAX, ids.size())));
            dtoList.addAll(DB.query(route, builder, rs -> {
                List<UseRelBitDTO> rows = new ArrayList<>(16);
                while (rs.next()) {
                    rows.add(new UseRelBitDTO(rs.getLong("forgid"), null, rs.getBytes("fdata")));
                }
                return rows;
            }));
        }
        if (dtoList.size() <= BaseDataCommon.BATCH_MAX) {
            return new UseRelBitDtoDeserializerCallable(dtoList).call();
        }
        List<Future<Map<Long, BaseDataUseRelBit>>> futures = new ArrayList<>(10);
        for (int from = 0; from < dtoList.size(); from += BaseDataCommon.BATCH_MAX) {
            List<UseRelBitDTO> slice = new ArrayList<>(dtoList.subList(from, Math.min(from + BaseDataCommon.BATCH_MAX, dtoList.size())));
            futures.add(BaseDataThreadPools.submit(new UseRelBitDtoDeserializerCallable(slice), BaseDataTaskType.CTRL_BIT_DES_TASK));
        }
        Map<Long, BaseDataUseRelBit> useRelBitMap = new HashMap<>(dtoList.size());
        for (Future<Map<Long, BaseDataUseRelBit>> future : futures) {
            useRelBitMap.putAll(future.get());
        }
        return useRelBitMap;
    }

    /**
     * Puts copies of the bits into the cache when the open transaction commits, or at once
     * outside one; a failure is logged, since the table still holds the truth.
     */
    static void updateCacheAfterCommit(String entity, Collection<BaseDataUseRelBit> values) {
        List<BaseDataUseRelBit> copies = new ArrayList<>(values.size());
        for (BaseDataUseRelBit value : values) {
            BaseDataUseRelBit copy = new BaseDataUseRelBit();
            copy.setOrgId(value.getOrgId());
            copy.setBit(null == value.getBit() ? null : value.getBit().clone());
            copies.add(copy);
        }
        TX.afterCommit(() -> {
            try {
                updateCache(entity, copies);
            } catch (ExecutionException e) {
                LOGGER.error("更新位图缓存失败", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }
}
