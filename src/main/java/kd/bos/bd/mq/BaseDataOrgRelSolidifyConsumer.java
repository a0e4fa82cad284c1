/*
 * Consumes queue messages that carry ids of t_bd_solidify_msg rows, and applies the bitmap
 * differences stored in those rows to a relation table kept per use organization. onMessage reads
 * the rows and keeps, for each organization, the latest operation time among rows with status "0".
 * It then hands each organization to consume on a thread pool. consume locks per entity and
 * organization, replays that organization's pending messages oldest first into a SolidifyContext,
 * and updateSolidifyInfo writes the net removals, additions and message-status change in new
 * transactions. A static flag mirrored from a system property pauses work during an upgrade, and a
 * local cache counts retries for batches whose rows cannot be found.
 */
package kd.bos.bd.mq;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.ConsumeTypeEnum;
import kd.bos.bd.pojo.SolidifyMessage;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * The consume method is public, so it can also be driven with a ConsumeTypeEnum other than AUTO;
 * that path keeps message rows and marks them instead of deleting them.
 */
@SdkInternal
public class BaseDataOrgRelSolidifyConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(BaseDataOrgRelSolidifyConsumer.class);
    private static final String FIELD_SOLIDIFY_OBJ = "solidifyobj";
    /**
     * Read once at class load and refreshed by the observer below; it is checked before loading
     * the strategy, before writing and before clearing the entity cache, so a change during a run
     * only stops the steps that come after it.
     */
    private static boolean isUpgraded = Boolean.parseBoolean(System.getProperty("sys.portal.isUpdating"));
    private static final String SYS_PORTAL_IS_UPDATING = "sys.portal.isUpdating";
    static {
        // The listener ignores newValue and re-reads the system property, so the flag follows
        // whatever System.getProperty returns at notification time.
        ConfigurationUtil.observeChange(SYS_PORTAL_IS_UPDATING, (key, newValue) -> isUpgraded = Boolean.parseBoolean(System.getProperty(SYS_PORTAL_IS_UPDATING)));
    }

    /**
     * Holds retry counts for dlq, keyed by the smallest message id of a batch; every path that
     * acknowledges a batch removes its key.
     */
    private static final LocalMemoryCache cache;
    static {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(28800);//失效时间
        info.setMaxItemSize(100000);//最多缓存10万条
        info.setTimeToLive(false);//累计时间。true：访问了数据也会自动累计失效时间
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cache = commonCacheFactory.$getOrCreateLocalMemoryCache("BD_LOCAL_SOLIDIFY_CACHE", "solidify", info);
    }


    @Override
    public void onMessage(Object body, String mqMsgId, boolean resend, MessageAcker acker) {
        // The body is a list of t_bd_solidify_msg ids; an empty list is acknowledged without any
        // work.
        List<Long> messages = (List<Long>) body;
        if (CollectionUtils.isEmpty(messages)) {
            acker.ack(mqMsgId);
            return;
        }
        // The minimum id gives the same retry key whenever the same batch is delivered again,
        // whatever the order of the list.
        String key = String.valueOf(Collections.min(messages));
        try {
            // 查询当次消费消息中相同组织下操作时间最新的消息，删除其余重复相同组织消息
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fid, fuseorgid, fstatus, fentity, foptime from t_bd_solidify_msg where").appendIn("fid", messages.toArray());
            List<Long> consumedMsgIds = new ArrayList<>(10);
            Map<Long, Date> orgMsg = new HashMap<>(messages.size());
            // fentity is taken from the first row with a non-blank value, so the whole batch is
            // treated as one entity. Rows whose status isn't "0" are collected for deletion. The
            // others are reduced to the newest foptime per organization, e.g. rows for org 7 at
            // 10:00 and 10:05 leave 7 -> 10:05.
            String entity = DB.query(DBRoute.basedata, builder, rs -> {
                String result = null;
                while (rs.next()) {
                    if (StringUtils.isBlank(result)) {
                        result = rs.getString("fentity");
                    }
                    if (!"0".equals(rs.getString("fstatus"))) {
                        consumedMsgIds.add(rs.getLong("fid"));
                        continue;
                    }
                    Long orgId = rs.getLong("fuseorgid");
                    Timestamp opTime = rs.getTimestamp("foptime");
                    Date currDate = orgMsg.get(orgId);
                    if (null == currDate) {
                        orgMsg.put(orgId, opTime);
                        continue;
                    }
                    if (currDate.before(opTime)) {
                        orgMsg.put(orgId, opTime);
                    }
                }

                return result;
            });
            // No pending rows: if no row was found at all, dlq counts a retry; if only
            // already-processed rows were found, they are deleted and the message is acknowledged.
            if (orgMsg.isEmpty()) {
                if (consumedMsgIds.isEmpty()) {
                    dlq(key, mqMsgId, acker);
                    return;
                }
                builder = new SqlBuilder();
                DB.execute(DBRoute.basedata, builder.append("delete from t_bd_solidify_msg where").appendIn("fid", consumedMsgIds.toArray()));
                acker.ack(mqMsgId);
                cache.remove(new String[]{key});
                LOGGER.error(String.format("执行固化关系数据的消费，MQ消息ID为【%s】，消息表的消息状态均为已消费.", mqMsgId));
                return;
            }
            QFilter[] filters = {new QFilter("basedataid", "=", entity)};
            String selectFields = "upgradestatus, solidifyobj";
            // 系统处于补偿升级中，暂不消费
            if (isUpgraded) {
                // Denies the message instead of acknowledging it, so the batch is not treated as
                // consumed while the upgrade flag is set.
                acker.deny(mqMsgId);
                LOGGER.info(String.format("系统正在升级，MQ消息ID为【%s】消息暂不消费.", mqMsgId));
                return;
            }
            // Loads the control strategy of the entity; only upgradestatus "2" enables processing,
            // and any other value acknowledges the batch without writing anything.
            DynamicObject ctrl = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
            String status = ctrl.getString("upgradestatus");
            // 未开启固化关系
            if (!"2".equals(status)) {
                acker.ack(mqMsgId);
                cache.remove(new String[]{key});
                return;
            }
            // One task runs per organization, in parallel; each consume call takes its own lock
            // for the entity and organization, so different organizations don't wait on each
            // other.
            List<Future> futures = new ArrayList<>(orgMsg.size());
            String solidifyObj = ctrl.getDynamicObject(FIELD_SOLIDIFY_OBJ).getPkValue().toString();
            for (Map.Entry<Long, Date> entry : orgMsg.entrySet()) {
                Future<Boolean> future = BaseDataThreadPools.submit(() -> {
                    consume(entity, entry.getKey(), entry.getValue(), solidifyObj, ConsumeTypeEnum.AUTO);
                    return true;
                }, BaseDataTaskType.CTRL_BIT_SOLIDIFY_TASK, RequestContext.get());

                futures.add(future);
            }
            // Waiting on every future makes the acknowledgement depend on all organizations
            // succeeding; a failed task surfaces from get as an exception, reaches the catch below
            // and is routed to dlq.
            for (Future future : futures) {
                future.get();
            }
            // 只有全部执行成功才算成功
            acker.ack(mqMsgId);
            cache.remove(new String[]{key});
        } catch (Throwable e) {
            dlq(key, mqMsgId, acker);
            LOGGER.error(String.format("消息消费失败，失败的业务消息ID为【%s】。", JSON.toJSONString(body)), e);
        }
    }

    /**
     * Limits retries: calls one to four store counts 1 to 4 and deny the message; the fifth call
     * reads 4, which is above 3, then acknowledges the message and drops the counter.
     */
    private void dlq(String key, String mqMsgId, MessageAcker acker) {
        Object rs = cache.get(key);
        int retry = null == rs ? 0 : Integer.parseInt(rs.toString());
        if (retry > 3) {
            acker.ack(mqMsgId);
            cache.remove(new String[]{key});
            LOGGER.error(String.format("执行固化关系数据的消费，MQ消息ID为【%s】，数据ID为【%s】，消息表中无数据，结束消费.", mqMsgId, key));
            return;
        }
        cache.put(key, retry + 1);
        acker.deny(mqMsgId);
        LOGGER.error(String.format("执行固化关系数据的消费，MQ消息ID为【%s】，数据ID为【%s】，消息表中无数据.", mqMsgId, key));
    }

    /**
     * Serializes work per entity and organization across nodes with a reentrant distributed lock,
     * so concurrent auto and manual runs for the same pair don't interleave reads and writes of
     * the same message rows.
     */
    public void consume(String entity, Long orgId, Date opTime, String solidifyObj, ConsumeTypeEnum consumeType) {
        String lockKey = String.format("lock_solidify_%s_%s", entity, orgId);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // opTime bounds the replay: messages written after the time chosen by onMessage stay
            // in the table for a later delivery.
            SolidifyContext context = selectOrgMsgAsc(orgId, entity, opTime, solidifyObj, consumeType);
            List<SolidifyMessage> messages = context.message.getMessages();
            // With no pending message, an auto run only removes the already-processed rows it saw;
            // nothing is written to the relation table.
            if (messages.isEmpty()) {
                // 手动消费不删除消费的固化消息
                if (consumeType == ConsumeTypeEnum.AUTO && !context.consumedMsgIds.isEmpty()) {
                    deleteConsumedMsg(orgId, entity, context.consumedMsgIds);
                }
                return;
            }
            // Messages arrive oldest first, so replaying them in order lets a later add or remove
            // of the same index override an earlier one.
            for (SolidifyMessage msg : messages) {
                RoaringBitmap bit = msg.getBit();
                if (null == bit) {
                    // 没有差异数据则跳过
                    continue;
                }
                context.build(bit, msg.getOpType());
            }

            // Runs even when every bitmap was null; adds and removes are then empty, and only the
            // message status changes.
            updateSolidifyInfo(context, consumeType);
        } finally {
            lock.unlock();
        }
        // 补偿升级中不允许固化
        if (!isUpgraded) {
            // 提交事务后，清除该固化实体的缓存
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
            // Clears cached data of the entity after the lock is released, so later reads load the
            // new relations; this step is skipped during an upgrade.
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
        }
    }

    /**
     * 获取当前使用组织、业务对象下操作时间不晚于指定时间的固化消息，按照操作时间由早到晚排序，
     * 若是自动消费，则记录查询到的所有消息ID（包括已消费的固化消息）
     *
     * @param orgId      使用组织ID
     * @param entity     业务对象
     * @param opTime     操作时间
     * @param solidifyObj 固化实体
     * @param consumeType 消费类型
     */
    private SolidifyContext selectOrgMsgAsc(Long orgId, String entity, Date opTime, String solidifyObj, ConsumeTypeEnum consumeType) {
        // The query returns all rows up to opTime, but only status "0" rows become messages. In
        // AUTO mode every returned id, processed or not, is recorded so it can be deleted
        // afterwards.
        SolidifyContext context = new SolidifyContext(solidifyObj);
        String selectSql = "select fid, fstatus, foptype, fbitdata, foptime" +
                " from t_bd_solidify_msg" +
                " where fuseorgid = ? and fentity = ? and foptime <= ? order by foptime asc;";

        SqlParameter[] parameters = {
                new SqlParameter(":fuseorgid", Types.BIGINT, orgId),
                new SqlParameter(":fentity", Types.VARCHAR, entity),
                new SqlParameter(":foptime", Types.DATE, opTime)
        };
        List<SolidifyMessage> solidifyMessage = DB.query(DBRoute.basedata, selectSql, parameters, rs -> {
            List<SolidifyMessage> messages = new ArrayList<>(10);
            while (rs.next()) {
                Long msgId = rs.getLong("fid");
                if ("0".equals(rs.getString("fstatus"))) {
                    SolidifyMessage solidifyMsg = new SolidifyMessage(msgId, rs.getString("foptype"));
                    solidifyMsg.setOpTime(rs.getDate("foptime"));
                    // fbitdata holds a Kryo-serialized RoaringBitmap of relation indexes; consume
                    // skips a message whose bitmap comes back null.
                    RoaringBitmap bit = KryoSerializerUtils.desRoaringBitmapByteArr(rs.getBytes("fbitdata"));
                    solidifyMsg.setBit(bit);
                    messages.add(solidifyMsg);
                }
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    context.consumedMsgIds.add(msgId);
                }
            }
            return messages;
        });
        BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
        message.setMessages(solidifyMessage);
        context.message = message;
        return context;
    }

    /**
     * Groups the organizations of the given message ids by entity, e.g. rows (A,1), (A,2), (B,1)
     * give {A=[1,2], B=[1]}; ids without a row contribute nothing.
     */
    public Map<String, Set<Long>> getSolidifyMessage(Object[] pks) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fentity, fuseorgid from t_bd_solidify_msg where").appendIn("fid", pks);
        return DB.query(DBRoute.basedata, builder, rs -> {
            Map<String, Set<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                String entity = rs.getString("fentity");
                result.computeIfAbsent(entity, k -> new HashSet<>(16)).add(rs.getLong("fuseorgid"));
            }

            return result;
        });
    }

    /**
     * 更新固化相关信息
     * 
     * @param context     消费上下文
     * @param consumeType 消费类型
     */
    private void updateSolidifyInfo(SolidifyContext context, ConsumeTypeEnum consumeType) {
        // 补偿升级中不消费，若执行过程中系统开始升级，需要停止
        if (isUpgraded) {
            // Throwing here stops the run before any write; inside onMessage the failure reaches
            // future.get and sends the batch to dlq.
            LOGGER.error("系统正在升级，固化消息的自动消费和手动消费暂时终止。");
            throw new KDBizException(ResManager.getKDString("BaseDataOrgRelSolidifyConsumer_2", "bos-bd-business"));
        }
        BaseDataSolidifyMessage message = context.message;
        // The metadata of the solidify object supplies the relation table name (its alias) and the
        // database route.
        IDataEntityType dt = ORM.create().newDynamicObject(context.solidifyObj).getDataEntityType();
        String tableName = dt.getAlias();
        // Runs the relation changes in a new transaction, independent of any transaction of the
        // caller; an exception marks it for rollback and is rethrown as KDBizException.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Long useOrgId = message.getUseOrgId();
                DBRoute route = DBRoute.of(dt.getDBRouteKey());
                deleteUseRel(context, tableName, route, useOrgId);

                insertUseRel(context, tableName, route, useOrgId);
                // 更新固化消息状态
                String entity = message.getEntity();
                // AUTO passes every id it saw, including already-processed ones, for deletion;
                // other modes pass only the pending messages that were replayed.
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    updateSolidifyMsgStatus(consumeType, useOrgId, entity, context.consumedMsgIds);
                } else {
                    updateSolidifyMsgStatus(consumeType, useOrgId, entity, message.getMessageIds());
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(String.format("更新固化信息相关表失败，固化实体【%s】，表名【%s】，组织【%s】。", context.solidifyObj, message.getEntity(), message.getUseOrgId()), e);
                String msg = ResManager.loadKDString("更新固化信息相关表失败。", "BaseDataOrgRelSolidifyConsumer_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    private void updateSolidifyMsgStatus(ConsumeTypeEnum consumeType, Long orgId, String entity, List<Long> msgIds) {
        // Opens a further new transaction under its own name, separate from the one opened in
        // updateSolidifyInfo.
        try (TXHandle tx = TX.requiresNew("tx_solidify_msg_status")) {
            try {
                // 自动消费删除已消费的固化消息
                if (consumeType == ConsumeTypeEnum.AUTO) {
                    deleteConsumedMsg(orgId, entity, msgIds);
                } else {
                    // 手动消费变更固化消息状态为已消费
                    SqlBuilder builder = new SqlBuilder();
                    // Manual runs keep the rows and set their status to '1', so a later auto run
                    // treats them as processed and deletes them.
                    builder.append("update t_bd_solidify_msg set fstatus = '1' where")
                            .append("fuseorgid = ?", orgId)
                            .append("and")
                            .append("fentity = ?", entity)
                            .append("and")
                            .appendIn("fid", msgIds.toArray());
                    DB.execute(DBRoute.basedata, builder);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("更新固化消息表的消费状态发生异常.", e);
                String msg = ResManager.loadKDString("更新固化消息表的消费状态发生异常。", "BaseDataOrgRelSolidifyConsumer_1", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * Filtering by organization and entity as well as by id limits the delete to the pair that
     * consume locked.
     */
    private void deleteConsumedMsg(Long orgId, String entity, List<Long> msgIds) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("delete from t_bd_solidify_msg where")
                .append("fuseorgid = ?", orgId)
                .append("and")
                .append("fentity = ?", entity)
                .append("and")
                .appendIn("fid", msgIds.toArray());
        DB.execute(DBRoute.basedata, builder);
    }

    private void insertUseRel(SolidifyContext context, String tableName, DBRoute route, Long useOrgId) {
        if (context.adds.isEmpty()) {
            // 没有新增，直接返回
            return;
        }

        // Indexes the organization already has are dropped from adds first, so replaying a message
        // again does not duplicate relation rows.
        Set<Integer> indexes = getExistIndex(context, tableName, route, useOrgId);
        context.adds.removeAll(indexes);
        if (context.adds.isEmpty()) {
            // 没有新增，直接返回
            return;
        }
        // 批量新增使用组织关系
        String insert = "insert into " + tableName + " (fid, fbitindex, fuseorgid) values (?, ?, ?);";
        // Inserts in batches of 10,000 rows with fresh global ids; e.g. 25,000 new indexes are
        // sent as 10,000, 10,000 and 5,000.
        List<Object[]> params = new ArrayList<>(10000);
        for (Integer index : context.adds) {
            params.add(new Object[]{DB.genGlobalLongId(), index, useOrgId});
            if (10000 == params.size()) {
                DB.executeBatch(route, insert, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insert, params);
        }
    }

    private Set<Integer> getExistIndex(SolidifyContext context, String tableName, DBRoute route, Long useOrgId) {
        // The page size comes from the orm.opt.in.maxsize system property, with a default of
        // 500,000, and caps how many values go into one IN list.
        int pageSize = Integer.getInteger("orm.opt.in.maxsize", 500000);
        if (context.adds.size() <= pageSize) {
            return getExistIndex(tableName, route, useOrgId, context.adds);
        }

        // 分页获取已存在的索引
        Set<Integer> indexes = new HashSet<>(16);
        List<Integer> adds = new ArrayList<>(context.adds);
        int size = adds.size();
        // Ceiling division: 1,200,000 indexes with pages of 500,000 give 3 pages, [0,500000),
        // [500000,1000000) and [1000000,1200000).
        int totalPage = size % pageSize > 0 ? (size / pageSize + 1) : (size / pageSize);
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);
            // The sublist is copied, so each query gets its own list rather than a view over adds.
            List<Integer> value = new ArrayList<>(adds.subList(fromIndex, toIndex));
            indexes.addAll(getExistIndex(tableName, route, useOrgId, value));
        }

        return indexes;
    }

    /**
     * Returns the subset of the given indexes that already have a row for the organization; an
     * empty input skips the query.
     */
    private Set<Integer> getExistIndex(String tableName, DBRoute route, Long useOrgId, Collection<Integer> adds) {
        if (adds.isEmpty()) {
            return Collections.emptySet();
        }

        SqlBuilder existBuilder = new SqlBuilder();
        // 排除已存在的使用组织关系
        existBuilder.append(" select fbitindex from ").append(tableName).append(" where ");
        existBuilder.append("fuseorgid = ?", useOrgId).append(" and ");
        existBuilder.appendIn("fbitindex", adds.toArray());
        return DB.query(route, existBuilder, rs -> {
            Set<Integer> result = new HashSet<>(10);
            while (rs.next()) {
                result.add(rs.getInt("fbitindex"));
            }
            return result;
        });
    }

    /**
     * Removes the organization's relation rows for every index in removes, using the same table
     * and route as the inserts.
     */
    private void deleteUseRel(SolidifyContext context, String tableName, DBRoute route, Long orgId) {
        if (context.removes.isEmpty()) {
            // 没有删除的直接跳过
            return;
        }
        // 删除使用组织关系
        SqlBuilder delete = new SqlBuilder();
        delete.append("delete from ").append(tableName)
                .append("where")
                .append("fuseorgid = ?", orgId)
                .append("and")
                .appendIn("fbitindex", context.removes.toArray());
        DB.execute(route, delete);
    }

    /**
     * Collects the net effect of one organization's replayed messages, plus the ids to clean up.
     * adds and removes never share an index, because build moves an index from one set to the
     * other.
     */
    private static class SolidifyContext {
        BaseDataSolidifyMessage message;
        private final String solidifyObj;
        private final Set<Integer> adds = new HashSet<>(16);
        private final Set<Integer> removes = new HashSet<>(16);
        private final List<Long> consumedMsgIds = new ArrayList<>(0);
        private static final String OP_ADD = "1";
        private static final String UN_CONSUME = "0";
        SolidifyContext(String solidifyObj){
            this.solidifyObj = solidifyObj;
        }
        /**
         * opType "1" adds and any other value removes. E.g. add {1,2,3}, then remove {2}, gives
         * adds {1,3} and removes {2}; a later add {2} restores adds {1,2,3} and empties removes.
         */
        private void build(RoaringBitmap bit, String opType) {
            Set<Integer> indexes = Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet());
            if (OP_ADD.equals(opType)) {
                adds.addAll(indexes);
                removes.removeAll(indexes);
            } else {
                removes.addAll(indexes);
                adds.removeAll(indexes);
            }
        }
    }

}
