/*
 * Keeps the per-org usage bitmaps of a base data entity in step with the highest bit index the
 * entity table really holds. getMaxBitIndex reads that index from a distributed cache or, on a
 * miss, from the table, and then calls sanitizeBitRel. sanitizeBitRel compares it with the maximum
 * recorded in the default control strategy and, through one of the removeOutOfRel overloads,
 * clears the surplus bits under a per-entity distributed lock in a new transaction. When
 * solidification is active, the removed bits also become delete messages: they are stored in
 * t_bd_solidify_msg and their ids are published to a partitioned queue.
 * updateBaseDataBitIndexCache writes a new maximum back to both the strategy table and the cache.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.SolidifyMessage;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * desc: 基础资料位图及固化基类
 */
@SdkInternal
public abstract class AbstractBaseService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseService.class);

    /**
     * Resource project passed to ResManager for every localized error text raised here.
     */
    protected static final String BOS_BD_BUSINESS = "bos-bd-business";

    /**
     * 基础资料公共缓存
     */
    protected static final DistributeSessionlessCache BD_COMMON_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BD_COMMON_CACHE", new DistributeCacheHAPolicy());
    /**
     * 最大索引缓存
     */
    private static DistributeSessionlessCache INDEX_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_BIT_INDEX", new DistributeCacheHAPolicy());

    /**
     * Settings for the per-account local cache built in getLocalCache: a 12-hour timeout set in
     * the static block, up to 1,000,000 items, and time-to-live disabled.
     */
    private static final CacheConfigInfo CACHE_CONFIG_INFO = new CacheConfigInfo();

    static {
        // 过期时间 12小时
        CACHE_CONFIG_INFO.setTimeout(12 * 60 * 60);
        CACHE_CONFIG_INFO.setMaxItemSize(1000000);
        CACHE_CONFIG_INFO.setTimeToLive(false);
    }

    /**
     * A separate local cache instance is resolved for the account of the current request, so
     * accounts never share entries.
     */
    protected static LocalMemoryCache getLocalCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("BD_LOCAL_CACHE",
                RequestContext.get().getAccountId(), CACHE_CONFIG_INFO);
    }

    /**
     * 计算位图最大索引号
     *
     * @param dataSize 新增数据大小
     */
    int getMaxBitIndex(String entityId, int dataSize, DBRoute route, String tableName) {
        int bitIndex = 0;
        // Same key format as in updateBaseDataBitIndexCache; changing one without the other makes
        // every lookup miss.
        String key = String.format("BIT_INDEX_%s_%s", entityId, RequestContext.get().getAccountId());
        String cacheValue = INDEX_CACHE.get(key);
        // A cache hit skips both the table query and the cleanup, so sanitizeBitRel runs only when
        // the cache has no entry.
        if (StringUtils.isNotEmpty(cacheValue)) { // 最大索引缓存存在
            bitIndex = Integer.parseInt(cacheValue);
        } else { // 不存在
            // On an empty table max() gives SQL NULL, which getInt reads as 0, so the index stays
            // 0.
            String selectSql = String.format("select max(fbitindex) as bitIndex from %s;", tableName);
            int dbIndex = DB.query(route, selectSql, rs -> {
                if (rs.next()) {
                    return rs.getInt("bitIndex");
                }
                return 0;
            });
            if (0 != dbIndex) {
                bitIndex = dbIndex;
            }
            // 清洗数据
            this.sanitizeBitRel(entityId, bitIndex, route, tableName);
        }
        // Written as a subtraction so the check itself cannot overflow: with bitIndex = MAX_VALUE
        // - 5 and dataSize = 10, MAX_VALUE - 10 < bitIndex, so the call throws.
        if (Integer.MAX_VALUE - dataSize < bitIndex) { // 超过上限
            throw new KDBizException(ResManager.loadKDString("位图索引值超出最大范围，添加数据失败，请联系管理员。",
                    "AbstractBaseService_0", AbstractBaseService.BOS_BD_BUSINESS));
        }
        return bitIndex;
    }

    /**
     * 数据清洗
     */
    private void sanitizeBitRel(String entity, int index, DBRoute route, String tableName) {
        int maxIndex;
        boolean asyncRecord;
        // Only an explicit FALSE in the thread cache selects the raw SQL path; an absent flag
        // (null) or TRUE loads the strategy through metadata.
        boolean isDependencyMetadata = !Boolean.FALSE.equals(ThreadCache.get
                ("bos_bd_ctrl_generate_bit_dependency_metadata"));
        String solidifyEntity = null;
        if (!isDependencyMetadata) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // In this path solidifyEntity stays null, so the open-ended removal later never checks
            // the solidify table.
            sqlBuilder.append("select top 1 fsolidifyobj, fmaxbitindex, fupgradestatus, fenablesolidify " +
                            "from t_bd_defaultctrlstrategy where",
                    new Object[0]).append("fbasedataid = ?", new Object[]{entity});
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlBuilder)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    maxIndex = row.getInteger("fmaxbitindex");
                    boolean isNewModel = "2".equals(row.getString("fupgradestatus"));
                    // Solidify counts as enabled only when the flag is set and a solidify object
                    // is present; async messages also need upgrade status "2".
                    boolean enableSolidify = row.getBoolean("fenablesolidify") && null != row.get("fsolidifyobj");
                    asyncRecord = isNewModel && enableSolidify;
                } else {
                    return;
                }
            }
        } else {
            DynamicObject config = getCtrlStrategyConfig(entity);
            if (null == config) {
                return;
            }
            maxIndex = config.getInt("maxbitindex");
            boolean isNewModel = "2".equals(config.getString("upgradestatus"));
            Object solidify = config.get("solidifyobj");
            boolean enableSolidify = config.getBoolean("enablesolidify") && null != solidify;
            asyncRecord = isNewModel && enableSolidify;
            // The primary key of the solidify object names the entity whose table the dispatch
            // overload of removeOutOfRel queries for its own maximum.
            if (solidify instanceof DynamicObject) {
                solidifyEntity = ((DynamicObject) solidify).getPkValue().toString();
            }
        }

        // Example: the table maximum is 100 and the strategy records 120, so bits 101 to 120 are
        // cleared from every org bitmap; when the two are equal nothing happens.
        if (index < maxIndex) { // 非第一次生成，并且生成有空缺 清洗数据
            removeOutOfRel(entity, index, maxIndex, route, tableName, asyncRecord);
        } else if (index > maxIndex) { // 非第一次生成，生成的索引有断层
            removeOutOfRel(entity, index, route, tableName, asyncRecord, isDependencyMetadata, solidifyEntity);
        }
    }

    /**
     * 从位图中移除区间
     */
    private void removeOutOfRel(String entity, int from, int to, DBRoute route, String tableName, boolean asyncRecord) {
        String table = tableName + "_bit";
        RoaringBitmap outBit = new RoaringBitmap();
        // IntStream.range excludes its end, so this covers from+1 to to inclusive; from=100,
        // to=120 gives 101..120.
        outBit.add(IntStream.range(from + 1, to + 1).toArray());
        // Org ids are read before the lock is taken and cover every row of the _bit table.
        List<Long> orgIds = this.getBitOrgIds(route, table);
        String lockKey = BaseDataCommon.getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        // The lock is acquired before the new transaction opens and is released in finally on
        // every path, including failures.
        lock.lock();

        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_sanitize_bit")) {
            Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine
                    .getRelBitMapByOrgIds(orgIds, entity, table, route);
            List<BaseDataUseRelBit> update = new ArrayList<>(relBitMap.size());
            for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
                BaseDataUseRelBit value = entry.getValue();
                RoaringBitmap bit = value.getBit();
                if (bit != null && !bit.isEmpty()) {
                    // The intersection test works on a clone, so only bitmaps that actually hold
                    // bits in the range are modified and rewritten.
                    RoaringBitmap clone = bit.clone();
                    clone.and(outBit);
                    if (!clone.isEmpty()) {
                        // This mutates the bitmap held by value in place, which is why adding
                        // value to the list is enough to persist the change.
                        bit.andNot(outBit);
                        update.add(value);
                    }
                }
            }
            BaseDataUseRelUpdateEngine.update(update, entity, table, route);
            // One message is sent for every org in the table, even orgs whose bitmap was
            // unchanged, and each message carries the whole removed range.
            if (asyncRecord) {
                BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
                for (Long orgId : orgIds) {
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    message.add(this.createDelSolidifyMessage(outBit));
                    dto.add(message);
                }
                this.publish(dto, route.getRouteKey());
            }
        } catch (Exception e) {
            LOGGER.error("清洗位图数据发生异常...", e);
            // Any failure, including one from publishing, is logged and rethrown as a business
            // exception after the lock is released.
            throw new KDBizException(ResManager.getKDString("AbstractBaseService_2", AbstractBaseService.BOS_BD_BUSINESS));
        } finally {
            lock.unlock();
        }
    }

    /**
     * 从位图中移除区间
     */
    private void removeOutOfRel(String entity, int from, DBRoute route, String tableName, boolean asyncRecord,
                                boolean isDependencyMetadata, String solidifyEntity) {
        // Checks the solidify table only for the metadata path with a known solidify entity;
        // otherwise it falls through to the plain open-ended removal.
        if (isDependencyMetadata && kd.bos.dataentity.utils.StringUtils.isNotBlank(solidifyEntity)) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(solidifyEntity);
            String relTableName = dt.getAlias();
            // The solidify table's maximum is used only when messages are due and the table is not
            // sharded.
            if (asyncRecord && !DB.isSharded(relTableName)) {
                String selectSql = String.format("select max(fbitindex) as bitindex from %s;", relTableName);
                int maxIndex = DB.query(route, selectSql, resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getInt("bitindex");
                    }
                    return 0;
                });
                // Example: from=100 and a solidify maximum of 130 clear 101..130; from=140 clears
                // everything above 140; from equal to the maximum clears nothing.
                if (from < maxIndex) { // 非第一次生成，并且生成有空缺 清洗数据
                    this.removeOutOfRel(entity, from, maxIndex, route, tableName, true);
                } else if (from > maxIndex) {
                    this.removeOutOfRel(entity, from, route, tableName, true);
                }
                // Returning here keeps the generic removal below from running a second time for
                // the same entity.
                return;
            }
        }
        this.removeOutOfRel(entity, from, route, tableName, asyncRecord);
    }

    /**
     * 从位图中移除区间(无上限)
     */
    private void removeOutOfRel(String entity, int from, DBRoute route, String tableName, boolean asyncRecord) {
        String table = tableName + "_bit";
        List<Long> orgIds = this.getBitOrgIds(route, table);
        String lockKey = BaseDataCommon.getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();

        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_sanitize_bit")) {
            Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine
                    .getRelBitMapByOrgIds(orgIds, entity, table, route);
            List<BaseDataUseRelBit> update = new ArrayList<>(relBitMap.size());
            BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
            for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
                BaseDataUseRelBit value = entry.getValue();
                RoaringBitmap bit = value.getBit();
                if (bit != null && !bit.isEmpty()) {
                    // last() is the highest set bit; bitmaps whose highest bit does not exceed
                    // from need no change.
                    int max = bit.last();
                    if (max <= from) {
                        continue;
                    }
                    RoaringBitmap outBit = new RoaringBitmap();
                    // Example: from=100 and a highest bit of 150 remove 101..150 from this org
                    // only.
                    outBit.add(IntStream.range(from + 1, max + 1).toArray());
                    bit.andNot(outBit);
                    update.add(value);
                    // Unlike the bounded variant, messages go out only for orgs whose bitmap
                    // changed, each with its own range.
                    if (asyncRecord) {
                        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
                        message.add(this.createDelSolidifyMessage(outBit));
                        dto.add(message);
                    }
                }
            }
            BaseDataUseRelUpdateEngine.update(update, entity, table, route);
            if (asyncRecord) {
                publish(dto, route.getRouteKey());
            }
        } catch (Exception e) {
            LOGGER.error("清洗位图数据发生异常...", e);
            throw new KDBizException(ResManager.getKDString("AbstractBaseService_2", AbstractBaseService.BOS_BD_BUSINESS));
        } finally {
            lock.unlock();
        }
    }

    private List<Long> getBitOrgIds(DBRoute route, String table) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid from ", new Object[0]).append(table, new Object[0]);
        // Returns one id per row, duplicates included, and an empty list when the table has no
        // rows.
        return DB.query(route, sqlBuilder, rs -> {
            List<Long> ids = new ArrayList<>(10);
            while (rs.next()) {
                ids.add(rs.getLong("forgid"));
            }
            return ids;
        });
    }

    protected SolidifyMessage createDelSolidifyMessage(RoaringBitmap bit) {
        // Each delete message gets a fresh global id, which becomes its fid in t_bd_solidify_msg
        // and the payload published to the queue.
        SolidifyMessage message = new SolidifyMessage(DB.genGlobalLongId(), "0");
        message.setBit(bit);
        return message;
    }

    void publish(BaseDataSolidifyMessageDTO messageDto, String routeKey) {
        List<BaseDataSolidifyMessage> messages = messageDto.getSolidifyMessages();
        // No messages means no transaction is opened and nothing is sent.
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        List<Long> msgIds = new ArrayList<>(10);
        // Messages are saved in their own transaction; a failure marks it for rollback and aborts
        // before anything is published.
        try (TXHandle tx = TX.requiresNew("save_solidify_msg_tx")) {
            try {
                msgIds.addAll(this.saveSolidifyMassage(messageDto, messages));
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("保存位图固化消息失败", e);
                String msg = ResManager.getKDString("AbstractBaseService_1", AbstractBaseService.BOS_BD_BUSINESS);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
        if (!msgIds.isEmpty()) {
            // Publishing happens only after the saving transaction has closed, using the ids
            // collected while saving.
            this.publish(routeKey, msgIds);
        }

    }

    private void publish(String routeKey, List<Long> msgIds) {
        if (msgIds.isEmpty()) {
            return;
        }
        String appId = AbstractBaseService.getAppId();
        MessagePublisher publisher = null;
        try {
            // The publisher is partitioned by app id and always closed in finally; any failure is
            // rethrown as a business exception carrying the original message.
            publisher = MQFactory.get().createPartitionPublisher("base", "kd.base.bd.ctrl.solidify_queue",
                    PartitionStrategy.APP_ID);
            publisher.publishInDbTranscation(routeKey, msgIds, appId);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (null != publisher) {
                publisher.close();
            }
        }
    }

    private List<Long> saveSolidifyMassage(BaseDataSolidifyMessageDTO messageDto,
                                           List<BaseDataSolidifyMessage> messages) {
        // Rows always go to DBRoute.basedata, whatever routeKey the caller publishes with.
        String insert = "insert into t_bd_solidify_msg (fid, fbitdata, fentity, fuseorgid, foptime, fstatus, foptype, fopuserid) values (?, ?, ?, ?, ?, ?, ?, ?);";
        List<Long> msgIds = new ArrayList<>(messages.size());
        List<Object[]> params = new ArrayList<>(10000);
        for (BaseDataSolidifyMessage message : messages) {
            List<SolidifyMessage> solidifyMessagesList = message.getMessages();
            if (solidifyMessagesList.isEmpty()) {
                continue;
            }
            String entity = message.getEntity();
            Long useOrgId = message.getUseOrgId();
            for (SolidifyMessage msg : solidifyMessagesList) {
                Long id = msg.getId();
                msgIds.add(id);
                byte[] bytes = KryoSerializerUtils.serRoaringBitmap(msg.getBit());
                // Every row shares the DTO's operation time and user; only id, bitmap bytes,
                // entity, org, status and operation type vary.
                params.add(new Object[]{id, bytes, entity, useOrgId, messageDto.getUnifyOpTime(), msg.getStatus(),
                        msg.getOpType(), messageDto.getUnifyOpUerId()});
                // Inserts are flushed every 10,000 rows, and the remainder after the loop, so one
                // batch never holds more than 10,000 parameter sets.
                if (10000 == params.size()) {
                    DB.executeBatch(DBRoute.basedata, insert, params);
                    params.clear();
                }
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, insert, params);
        }
        // Ids come back in insertion order and include only messages that produced a row.
        return msgIds;
    }

    static String getAppId() {
        String defaultAppId = "bos";
        String[] appIds = Instance.getAppIds();
        // Falls back from the app ids to the inner app ids, and then to "bos" when both are
        // missing or empty.
        if (null == appIds || appIds.length == 0) {
            appIds = Instance.getInnerAppIds();
        }
        if (null == appIds || appIds.length == 0) {
            return defaultAppId;
        }
        Set<String> distinctAppIds = Arrays.stream(appIds).collect(Collectors.toSet());
        // Blank ids are dropped; if none are left the default is used.
        distinctAppIds.removeIf(kd.bos.dataentity.utils.StringUtils::isBlank);
        if (distinctAppIds.isEmpty()) {
            return defaultAppId;
        }
        // With several distinct ids the choice follows HashSet iteration order, not array order.
        return distinctAppIds.iterator().next();
    }

    protected int getMaxBitIndex(String entityId, int dataSize) {
        // A new empty object is created only to reach its entity type, whose route key and alias
        // give the route and table name for the query.
        DynamicObject dynObj = ORM.create().newDynamicObject(entityId);
        IDataEntityType dt = dynObj.getDataEntityType();
        return this.getMaxBitIndex(entityId, dataSize, DBRoute.of(dt.getDBRouteKey()), dt.getAlias());
    }

    /**
     * 更新最大索引缓存
     */
    protected void updateBaseDataBitIndexCache(String entityId, String binIndex) {
        String key = String.format("BIT_INDEX_%s_%s", entityId, RequestContext.get().getAccountId());
        // The table update and the cache eviction share one new transaction; binIndex must parse
        // as an int or the update is never run.
        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_update_max_bit")) {
            String update = "update t_bd_defaultctrlstrategy set fmaxbitindex = ? where fbasedataid = ?;";
            DB.execute(DBRoute.base, update, new Object[]{Integer.parseInt(binIndex), entityId});
            INDEX_CACHE.remove(key);
        }
        // The fresh value is cached for 24 hours only after the transaction closes, and later
        // reads in getMaxBitIndex use it without touching the table.
        INDEX_CACHE.put(key, binIndex, 24 * 60 * 60);
        // On the metadata path the ORM cache of the strategy entity is cleared so that
        // getCtrlStrategyConfig, which loads from cache, sees the new maxbitindex.
        if (!Boolean.FALSE.equals(ThreadCache.get
                ("bos_bd_ctrl_generate_bit_dependency_metadata"))) {
            DynamicObjectType dt = (DynamicObjectType) EntityMetadataCache
                    .getDataEntityType("bd_bddefctrlstrtgy");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
        }
    }

    protected String getGenIndexLockKey(String entity) {
        // Account comes before entity here, the reverse of the BIT_INDEX cache key, and the prefix
        // differs, so the two keys never collide.
        return String.format("BASE_DATA_BIT_INDEX_%s_%s", RequestContext.get().getAccountId(), entity);
    }


    static DynamicObject getCtrlStrategyConfig(String entity) {
        // Matches a single strategy row by base data id; sanitizeBitRel treats a null result as
        // "no strategy" and skips the cleanup.
        QFilter[] filters = {new QFilter("basedataid", "=", entity)};
        String selectFields = "upgradestatus, checkstatus, solidifyobj, enablesolidify, solidifystatus, " +
                "assignundetail, maxbitindex";
        return BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy",
                selectFields, filters);
    }
}
