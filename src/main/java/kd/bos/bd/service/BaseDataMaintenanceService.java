/*
 * Corrects and resets the per-organisation usage bitmaps of one base-data entity, where each bit
 * is a data row's bit index. The map-based correction reads rows by id and merges owner indexes
 * into a `_bit` table. The set-based correction rebuilds control-unit bitmaps from created, shared
 * and superior-shared rows. Under asynchronous recording, both corrections also publish add and
 * delete messages. The clear methods replace a non-control-unit organisation's bitmap with the
 * indexes it created itself. All bitmap writes hold the entity's unified distributed lock and run
 * in a new transaction; the corrections also hold an outer per-entity correct lock first.
 */
package kd.bos.bd.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 维护服务
 *
 */
@SdkInternal
public class BaseDataMaintenanceService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataMaintenanceService.class);

    /**
     * Leaves the entity uninitialised. The map-based correctOrgUseData takes its entity, route and
     * table as arguments and does not read this.entity.
     */
    BaseDataMaintenanceService() {
    }

    /**
     * Binds this service to one entity through init. The set-based correction and the clear
     * methods all read this.entity and the master id field that init prepares.
     */
    public BaseDataMaintenanceService(String entity) {
        super.init(entity);
    }

    /**
     * Adds the bit indexes of the given data ids to their creator organisations' bitmaps. The rows
     * are read from tableName on route, and the result is written to the upper-cased tableName
     * plus `_bit`. Only the map's keys are used, as FID values. An empty or null map returns at
     * once. Whether rows are split into shared groups and published as messages depends on the
     * entity's default control strategy row.
     */
    void correctOrgUseData(Map<Long, Integer> idIndexMap, String entity, DBRoute route, String tableName, boolean isTreeType) {
        if (CollectionUtils.isEmpty(idIndexMap)) {
            return;
        }
        SqlBuilder builder = new SqlBuilder();
        // Reads at most one strategy row, and only one with upgrade status 2 and solidify enabled.
        // With no such row the context keeps asyncRecord false and viewId 0, so only plain owner
        // merging happens.
        builder.append("select top 1 fsolidifyobj, fctrlview from t_bd_defaultctrlstrategy where", new Object[0])
                .append("fbasedataid = ?", new Object[]{entity})
                .append("and", new Object[0])
                .append("fupgradestatus = ?", new Object[]{"2"})
                .append("and", new Object[0])
                .append("fenablesolidify = ?", new Object[]{Boolean.TRUE});
        MaintenanceContext context = new MaintenanceContext(isTreeType, route, tableName);
        DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.base, builder);
        Throwable primary = null;
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                // A non-blank fsolidifyobj turns on asynchronous recording. That splits rows by
                // strategy into owner, shared and owner-CU-shared groups, and adds solidify
                // messages.
                context.asyncRecord = StringUtils.isNotBlank(row.getString("fsolidifyobj"));
                context.viewId = row.getLong("fctrlview");
            }
        } catch (Throwable thrown) {
            primary = thrown;
            throw thrown;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }
        }
        // Must run after the strategy row is read, because the SQL filter and the grouping both
        // depend on context.asyncRecord.
        buildCorrectContext(context, idIndexMap.keySet().toArray());
        // Nothing matched, so neither lock is taken and nothing is written.
        if (context.ownerData.isEmpty() && context.shareData.isEmpty() && context.ownerCuShareData.isEmpty()) {
            return;
        }
        // The outer per-entity correct lock is reentrant and is held across updateOrgBitInfo,
        // which additionally takes the unified base-data lock. Callers must keep this lock order.
        DLock lock = DLock.createReentrant("bd_bit_correct_lock_" + entity);
        lock.lock();
        try {
            updateOrgBitInfo(entity, context);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Groups the selected rows' bit indexes by creator organisation into the context maps.
     */
    private void buildCorrectContext(MaintenanceContext context, Object[] dataIds) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("SELECT FCREATEORGID, FBITINDEX, FCTRLSTRATEGY FROM", new Object[0])
                .append(context.tableName, new Object[0])
                .append("WHERE", new Object[0])
                .appendIn("FID", dataIds);
        // Without asynchronous recording, shared rows are filtered out in SQL. Tree entities drop
        // only strategy 5, and flat entities drop 5 and 6. Every remaining row then lands in
        // ownerData.
        if (!context.asyncRecord) {
            if (context.isTreeType) {
                builder.append("AND FCTRLSTRATEGY != '5'", new Object[0]);
            } else {
                builder.append("AND FCTRLSTRATEGY NOT IN('5', '6')", new Object[0]);
            }
        }
        DataSet ds = DB.queryDataSet(getClass().getName(), context.route, builder);
        Throwable primary = null;
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgId = row.getLong("FCREATEORGID");
                Integer index = row.getInteger("FBITINDEX");
                // With asynchronous recording off, no strategy check is needed, because the SQL
                // already removed the shared strategies.
                if (!context.asyncRecord) {
                    context.ownerData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
                    continue;
                }
                String strategy = row.getString("FCTRLSTRATEGY");
                // A strategy 5 row goes only to shareData. Later it is broadcast to every control
                // unit of the view, or to its creator when viewId is 0.
                if ("5".equals(strategy)) {
                    context.shareData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
                    continue;
                }
                // For tree entities, a strategy 6 row is both owned by its creator and shared down
                // to sub-units. For example, index 42 created by org 7 enters ownerData[7] and
                // ownerCuShareData[7].
                if ((context.isTreeType) && ("6".equals(strategy))) {
                    context.ownerData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
                    context.ownerCuShareData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
                    continue;
                }
                // For flat entities, a strategy 6 row is shared only, so its index is not merged
                // into the creator's stored bitmap.
                if ((!context.isTreeType) && ("6".equals(strategy))) {
                    context.ownerCuShareData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
                    continue;
                }
                context.ownerData.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index.intValue());
            }
        } catch (Throwable thrown) {
            primary = thrown;
            throw thrown;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    /**
     * Runs the bitmap merge, plus message building under asynchronous recording, inside a new
     * transaction and the unified entity lock. Any exception marks the transaction for rollback
     * and is rethrown as KDBizException.
     */
    private void updateOrgBitInfo(String entity, MaintenanceContext context) {
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            TXHandle tx = TX.requiresNew("bd_ctrl_preset_org_data");
            Throwable primary = null;
            try {
                try {
                    Collection<Long> orgIds = context.getUseOrgIds();
                    // The relation table name is derived from the data table. For example, t_bd_x
                    // becomes T_BD_X_BIT.
                    String relTableName = (context.tableName + "_bit").toUpperCase();
                    Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity, relTableName, context.route);
                    // The non-asynchronous path only merges owner bits and returns early. No
                    // messages are built or published.
                    if (!context.asyncRecord) {
                        updateOrgBitInfo(entity, context, useRelBitMap);
                        return;
                    }
                    // Share messages are added before the owner messages, and all of them are
                    // published in one call keyed by the route's key after the bitmap update
                    // succeeds.
                    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
                    shareDataGenerate(entity, context, messageDto);
                    List<BaseDataSolidifyMessage> solidifyMessages = updateOrgBitInfo(entity, context, useRelBitMap);
                    messageDto.addAll(solidifyMessages);
                    publish(messageDto, context.route.getRouteKey());
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error("预置数据补全位图异常", e);
                    throw new KDBizException(e, new ErrorCode("", "correct org use data error."), new Object[0]);
                }
            } catch (Throwable thrown) {
                primary = thrown;
                throw thrown;
            } finally {
                if (tx != null) {
                    if (primary != null) {
                        try {
                            tx.close();
                        } catch (Throwable suppressed) {
                            primary.addSuppressed(suppressed);
                        }
                    } else {
                        tx.close();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds add messages for shared rows. With no control view, each row goes to its creator.
     * With a control view, strategy 5 indexes go to every control unit and strategy 6 indexes go
     * to the creator and its sub-units.
     */
    private void shareDataGenerate(String entity, MaintenanceContext context, BaseDataSolidifyMessageDTO messageDto) {
        if ((context.ownerCuShareData.isEmpty()) && (context.shareData.isEmpty())) {
            return;
        }
        // A viewId of 0 means no control view was read, so each creator organisation only gets its
        // own shared indexes back.
        if (0L == context.viewId.longValue()) {
            shareDataGenerate(entity, context.ownerCuShareData, messageDto);
            shareDataGenerate(entity, context.shareData, messageDto);
            return;
        }
        // Maps each control-unit org of the view to its long number. This map drives both the
        // broadcast and the sub-unit lookup.
        Map<Long, String> orgLnMap = new HashMap(16);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select forgid, flongnumber from t_org_structure where ", new Object[0])
                .append("fisctrlunit = ?", new Object[]{Boolean.TRUE})
                .append("and fviewid  = ?", new Object[]{context.viewId});
        DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.base, builder);
        Throwable primary = null;
        try {
            ds.forEach(r ->
            {
                orgLnMap.put(r.getLong("forgid"), r.getString("flongnumber"));
            });
        } catch (Throwable thrown) {
            primary = thrown;
            throw thrown;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }
        }
        // All strategy 5 indexes are merged into one bitmap. Every control unit receives its own
        // clone, so changes to one message's bitmap cannot reach another.
        if (!context.shareData.isEmpty()) {
            RoaringBitmap bit = new RoaringBitmap();
            context.shareData.values().forEach(bit::or);
            bit.runOptimize();
            for (Long orgId : orgLnMap.keySet()) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createAddSolidifyMessage(bit.clone()));
                messageDto.add(message);
            }
        }
        if (context.ownerCuShareData.isEmpty()) {
            return;
        }
        // Each owner maps to a list that always starts with the owner itself, followed by the
        // control units below it.
        Map<Long, List<Long>> subOrgMap = getSubOrgMap(context, orgLnMap);
        for (Map.Entry<Long, RoaringBitmap> entry : context.ownerCuShareData.entrySet()) {
            Long supOrgId = entry.getKey();
            List<Long> subOrgIds = (List) subOrgMap.get(supOrgId);
            RoaringBitmap value = entry.getValue();
            if ((CollectionUtils.isEmpty(subOrgIds)) || (null == value) || (value.isEmpty())) {
                continue;
            }
            // One clone per owner is shared by all of that owner's sub-unit messages.
            RoaringBitmap bit = value.clone();
            for (Long orgId : subOrgIds) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createAddSolidifyMessage(bit));
                messageDto.add(message);
            }
        }
    }

    /**
     * Finds the control units under each owner-CU-share organisation by long-number prefix. For
     * example, owner long number 01!02 matches 01!02!05, but not 01!020. Every owner also maps to
     * itself.
     */
    private Map<Long, List<Long>> getSubOrgMap(MaintenanceContext context, Map<Long, String> orgLnMap) {
        Map<Long, List<Long>> subOrgMap = new HashMap(16);
        context.ownerCuShareData.keySet().forEach(e -> subOrgMap.computeIfAbsent(e, k -> new ArrayList(10)).add(e));
        Map<String, Long> lnmOrgMap = new HashMap(context.ownerCuShareData.size());
        // The map is keyed by long number. An owner that is missing from orgLnMap is stored under
        // a null key, which the isNotBlank check below then skips.
        context.ownerCuShareData.keySet().forEach(e -> lnmOrgMap.put(orgLnMap.get(e), e));
        for (Map.Entry<Long, String> entry : orgLnMap.entrySet()) {
            String lnm = entry.getValue();
            if (StringUtils.isBlank(lnm)) {
                continue;
            }
            for (Map.Entry<String, Long> e : lnmOrgMap.entrySet()) {
                String longNum = e.getKey();
                // Appending "!" keeps the match on level boundaries. An org never matches its own
                // long number here, because it was already added as its own sub-unit.
                if ((StringUtils.isNotBlank(longNum)) && (lnm.startsWith(longNum + "!"))) {
                    subOrgMap.computeIfAbsent(e.getValue(), k -> new ArrayList(10)).add(entry.getKey());
                }
            }
        }
        return subOrgMap;
    }

    /**
     * Emits one add message per organisation, holding a clone of that organisation's bitmap.
     */
    private void shareDataGenerate(String entity, Map<Long, RoaringBitmap> share, BaseDataSolidifyMessageDTO messageDto) {
        for (Map.Entry<Long, RoaringBitmap> entry : share.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, entry.getKey());
            RoaringBitmap bit = entry.getValue().clone();
            message.add(createAddSolidifyMessage(bit));
            messageDto.add(message);
        }
    }

    /**
     * ORs each owner bitmap into the organisation's existing relation bitmap in place, then writes
     * all of the map's entries through the update engine; an organisation without a stored bitmap
     * gets a new row with its owner bits. Under asynchronous recording, each
     * message carries only the newly merged owner bits, not the full stored bitmap.
     */
    private List<BaseDataSolidifyMessage> updateOrgBitInfo(String entity, MaintenanceContext context, Map<Long, BaseDataUseRelBit> useRelBitMap) throws Exception {
        List<BaseDataSolidifyMessage> solidifyMessages = new ArrayList(10);
        Map<Long, BaseDataUseRelBit> newRelBitMap = new HashMap<>(0);
        for (Map.Entry<Long, RoaringBitmap> entry : context.ownerData.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataUseRelBit useRelBit = useRelBitMap.get(orgId);
            RoaringBitmap bit = entry.getValue();
            bit.runOptimize();
            // The stored bitmap is changed in place, so the map value written below already holds
            // the merged bits.
            if ((null != useRelBit) && (null != useRelBit.getBit())) {
                RoaringBitmap relBit = useRelBit.getBit();
                relBit.or(bit);
                relBit.runOptimize();
            } else {
                useRelBit = new BaseDataUseRelBit();
                useRelBit.setOrgId(orgId);
                useRelBit.setBit(bit);
                (useRelBitMap.containsKey(orgId) ? useRelBitMap : newRelBitMap).put(orgId, useRelBit);
            }
            if (context.asyncRecord) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                message.add(createAddSolidifyMessage(bit));
                solidifyMessages.add(message);
            }
        }
        String relTableName = (context.tableName + "_bit").toUpperCase();
        // Writes back the loaded relation entries and inserts the newly created ones, using the
        // same derived table name and route as the read.
        BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity, relTableName, context.route);
        BaseDataUseRelUpdateEngine.insert(newRelBitMap.values(), entity, relTableName, context.route);
        return solidifyMessages;
    }

    /**
     * Rebuilds the usage bitmaps of the given organisations. Only enabled, unfrozen control units
     * of the entity's control view are handled. Returns, per organisation, the indexes it was
     * given. An organisation that failed maps to an empty array. With no control view, or no
     * matching control unit, it returns an empty map without locking.
     */
    public Map<Long, int[]> correctOrgUseData(Set<Long> orgIds) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        if (null == ctrlView) {
            return Collections.emptyMap();
        }
        // Narrows the input to control units. For example, passing {1, 2, 3}, where only 2 is an
        // enabled control unit, leaves {2}.
        orgIds = getCuOrgIds(orgIds, ctrlView);
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        MaintenanceContext context = new MaintenanceContext(this.entity, asyncRecord());
        // Runs before the lock, and scans every strategy 6 row (plus strategy 5 rows under
        // asynchronous recording) of the whole entity, not only the given organisations.
        collectShareData(context);
        List<AppLogInfo> logInfos = new ArrayList(orgIds.size());
        Map<Long, int[]> correctOrgUseData = new HashMap(orgIds.size());
        DLock lock = DLock.createReentrant("bd_bit_correct_lock_" + this.entity);
        lock.lock();
        try {
            initOrgOwnerData(orgIds, context);
            // Unions the current bitmaps of all the given organisations and keeps only strategy 6
            // indexes. updateOrgUseRel strips exactly these indexes from each stored bitmap before
            // re-adding the recomputed ones.
            context.presentCuShareBit = getOrgPresentBit(orgIds);
            context.presentCuShareBit.and(context.allCuShareIndexes);
            // Superiors are resolved in the control view's structure, so that rows shared by a
            // parent unit can be inherited.
            Map<Long, List<Long>> allSupers = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), new ArrayList(orgIds));
            Set<Long> allOrgIds = new HashSet(orgIds);
            allSupers.values().forEach(allOrgIds::addAll);
            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
            String billStatusKey = dt.getBillStatus();
            // The status column is read only when the bill status field exists and is stored in
            // the database. Otherwise every row counts as audited.
            boolean isIgnoreStatus = (StringUtils.isBlank(billStatusKey)) || (dt.getProperty(billStatusKey).isDbIgnore());
            List<String> fields = new ArrayList(Arrays.asList(new String[]{"fbitindex", masterIdFieldName, "fcreateorgid"}));
            if (!isIgnoreStatus) {
                fields.add(dt.getProperty(billStatusKey).getAlias());
            }
            // Loads the strategy 6 rows created by the target organisations or any of their
            // superiors.
            SqlBuilder builder = new SqlBuilder();
            builder.append("select ", new Object[0])
                    .append(String.join(String.valueOf(','), fields), new Object[0])
                    .append("from ", new Object[0])
                    .append(dt.getAlias(), new Object[0])
                    .append("where", new Object[0])
                    .append("fctrlstrategy = '6' and", new Object[0])
                    .appendIn("fcreateorgid", allOrgIds.toArray());
            Map<Long, Set<BaseDataMaintenanceService.DataInfo>> orgDataMap = new HashMap(allOrgIds.size());
            // Fills orgDataMap with each creator's (master id, index) pairs. It also returns
            // master id mapped to its audited indexes, where audited means status C or no stored
            // status.
            Map<Long, Set<Integer>> mstBitIndexMap = (Map) DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                Map<Long, Set<Integer>> result = new HashMap(16);
                while (true) {
                    if (!rs.next()) {
                        break;
                    }
                    int index = rs.getInt("fbitindex");
                    // Index 0 marks data without an assigned bit and is never placed in any
                    // bitmap.
                    if (index == 0) {
                        continue;
                    }
                    Long createOrgId = Long.valueOf(rs.getLong("fcreateorgid"));
                    long masterId = rs.getLong(this.masterIdFieldName);
                    orgDataMap.computeIfAbsent(createOrgId, k -> new HashSet(16)).add(new BaseDataMaintenanceService.DataInfo(Long.valueOf(masterId), index));
                    if ((!isIgnoreStatus) && (!BillStatus.C.name().equals(rs.getString(dt.getProperty(billStatusKey).getAlias())))) {
                        continue;
                    }
                    result.computeIfAbsent(Long.valueOf(masterId), k -> new HashSet(16)).add(Integer.valueOf(index));
                }
                return result;
            });
            // One timestamp is shared by all log entries of this run.
            Date opTime = new Date();
            for (Long orgId : orgIds) {
                // Each organisation is processed under the unified lock in its own transaction. A
                // failure is logged inside and yields an empty array, so the remaining
                // organisations still run.
                int[] indexes = updateOrgBitInfo(context, orgId, orgDataMap, mstBitIndexMap, allSupers);
                correctOrgUseData.put(orgId, indexes);
                String opName = ResManager.loadKDString("清除缓存", "BaseDataMaintenanceService_1", "bos-bd-business", new Object[0]);
                String opDescription = String.format(ResManager.loadKDString("清除缓存成功，组织：%1$s，实体：%2$s", "BaseDataMaintenanceService_2", "bos-bd-business", new Object[0]), new Object[]{orgId, this.entity});
                AppLogInfo appLogInfo = buildAppLogInfo(opTime, null, opName, this.entity, BizAppServiceHelp.getAppIdByFormNum(this.entity));
                appLogInfo.setOpDescription(opDescription);
                logInfos.add(appLogInfo);
            }
        } finally {
            lock.unlock();
        }
        // Logs are written on a pool thread after the lock is released, so the caller neither
        // waits for nor sees log failures.
        BaseDataThreadPools.submit(() ->
        {
            LogServiceHelper.addBatchLog(logInfos);
            return Boolean.valueOf(true);
        }, BaseDataTaskType.CTRL_OPLOG_WRITE_TASK, RequestContext.get());

        return correctOrgUseData;
    }

    /**
     * Filters the ids to enabled, unfrozen control units of the given view, using cached org
     * structure records. It returns an empty set when none match.
     */
    private Set<Long> getCuOrgIds(Set<Long> orgIds, DynamicObject view) {
        QFilter[] filters =
                {new QFilter("view.id", "=", view.getPkValue()),
                        new QFilter("org.id", "in", orgIds),
                        new QFilter("org.enable", "=", Boolean.TRUE),
                        new QFilter("isctrlunit", "=", Boolean.TRUE),
                        new QFilter("isfreeze", "=", Boolean.FALSE)};

        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id", filters);
        if (CollectionUtils.isEmpty(map)) {
            return Collections.emptySet();
        }
        Set<Long> cuIds = new HashSet(map.size());
        map.values().forEach(e -> cuIds.add(e.getLong("org.id")));
        return cuIds;
    }

    /**
     * Computes the bits to add for one organisation and writes them. If the organisation has a
     * stored bitmap, it is updated; otherwise a new one is inserted. Exceptions are only logged,
     * and an empty array is returned instead.
     */
    private int[] updateOrgBitInfo(MaintenanceContext context, Long orgId, Map<Long, Set<BaseDataMaintenanceService.DataInfo>> orgDataMap, Map<Long, Set<Integer>> mstBitIndexMap, Map<Long, List<Long>> allSupers) {
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            RoaringBitmap cuShareBit = new RoaringBitmap();
            // Only tree entities merge inherited strategy 6 indexes into the stored bitmap.
            if (context.isTreeType) {
                cuShareBit.or(getNeedAddCuShareBitIndexes(orgId, orgDataMap, mstBitIndexMap, allSupers));
            }
            // addBit holds what is stored, and cuShareBit holds the shared part. For flat entities
            // the shared part reaches only the messages.
            RoaringBitmap addBit = cuShareBit.clone();
            RoaringBitmap ownerData = context.ownerData.get(orgId);
            if ((null != ownerData) && (!ownerData.isEmpty())) {
                addBit.or(ownerData);
            }
            // Index 0 is always removed from the bits to store.
            addBit.andNot(RoaringBitmap.bitmapOf(new int[]{0}));
            // Flat entities with asynchronous recording collect inherited and own strategy 6
            // indexes for messaging only. Without asynchronous recording, cuShareBit stays empty
            // for them.
            if ((context.asyncRecord) && (!context.isTreeType)) {
                cuShareBit.or(getNeedAddCuShareBitIndexes(orgId, orgDataMap, mstBitIndexMap, allSupers));
                RoaringBitmap bitmap = context.ownerCuShareData.get(orgId);
                if ((null != bitmap) && (!bitmap.isEmpty())) {
                    cuShareBit.or(bitmap);
                }
            }
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), this.entity);
            BaseDataUseRelBit useRelBit = useRelBitMap.get(orgId);
            if ((null != useRelBit) && (null != useRelBit.getBit())) {
                return updateOrgUseRel(context, addBit, useRelBit, orgId, cuShareBit);
            }
            return addUseRelBit(context, orgId, addBit, cuShareBit);
        } catch (Exception e) {
            LOGGER.error("清除缓存数据异常", e);
        } finally {
            lock.unlock();
        }
        return new int[0];
    }

    /**
     * Updates an existing bitmap in place. It drops the present CU-share indexes, ORs in
     * addIndexes, persists, and under asynchronous recording publishes delete and add messages.
     * The return value is addIndexes, not the stored result.
     */
    private int[] updateOrgUseRel(MaintenanceContext context, RoaringBitmap addIndexes, BaseDataUseRelBit useRelBit, Long orgId, RoaringBitmap cuShareData) {
        TXHandle tx = TX.requiresNew("correct_org_use_data");
        try {
            RoaringBitmap bit = useRelBit.getBit();
            // This snapshot of the stored bits before the change is used later to send only bits
            // that are new.
            RoaringBitmap clone = bit.clone();
            if (!context.presentCuShareBit.isEmpty()) {
                RoaringBitmap delBit = context.presentCuShareBit.clone();
                delBit.runOptimize();
                bit.andNot(delBit);
            }
            // For example, stored {3, 8, 42}, present CU-share {42, 50} and addIndexes {8, 60}
            // give {3, 8, 60}.
            bit.or(addIndexes);
            bit.runOptimize();
            BaseDataUseRelUpdateEngine.update(new ArrayList(Collections.singletonList(useRelBit)), this.entity);
            if (context.asyncRecord) {
                RoaringBitmap incrBit = addIndexes.clone();
                if (!context.isTreeType) {
                    incrBit.or(cuShareData);
                }
                BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
                // Deletes the strategy 6 indexes this organisation may not use; the context's
                // allCuShareIndexes stays whole for the organisations after it.
                if (!context.allCuShareIndexes.isEmpty()) {
                    RoaringBitmap delBit = RoaringBitmap.andNot(context.allCuShareIndexes, cuShareData);
                    if (!delBit.isEmpty()) {
                        message.add(createDelSolidifyMessage(delBit));
                    }
                }
                // Bits already held before this update are not resent. Audited shared rows and
                // this organisation's unaudited shared rows are always added back in.
                incrBit.andNot(clone);
                if (null != context.auditShareData) {
                    incrBit.or(context.auditShareData);
                }
                RoaringBitmap tempBit = context.tempShareData.get(orgId);
                if (null != tempBit) {
                    incrBit.or(tempBit);
                }
                if (!incrBit.isEmpty()) {
                    incrBit.runOptimize();
                    message.add(createAddSolidifyMessage(incrBit));
                }
                messageDto.add(message);
                publish(messageDto);
            }
            return addIndexes.toArray();
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("清除缓存数据异常，组织【{}】", orgId, e);
            throw new KDBizException(e, new ErrorCode("", "correct org use data error."), new Object[0]);
        } finally {
            tx.close();
        }
    }

    /**
     * Inserts a new bitmap when the organisation has none. An empty addIndexes inserts nothing,
     * but under asynchronous recording a message is still published.
     */
    private int[] addUseRelBit(MaintenanceContext context, Long orgId, RoaringBitmap addIndexes, RoaringBitmap cuShareData) {
        TXHandle tx = TX.requiresNew("correct_org_use_data");
        Throwable primary = null;
        try {
            try {
                if (!addIndexes.isEmpty()) {
                    BaseDataUseRelBit useRelBit = new BaseDataUseRelBit();
                    useRelBit.setOrgId(orgId);
                    RoaringBitmap bit = addIndexes.clone();
                    bit.runOptimize();
                    useRelBit.setBit(bit);
                    BaseDataUseRelUpdateEngine.insert(new ArrayList(Collections.singleton(useRelBit)), this.entity);
                }
                if (context.asyncRecord) {
                    BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
                    if (!context.allCuShareIndexes.isEmpty()) {
                        RoaringBitmap delBit = RoaringBitmap.andNot(context.allCuShareIndexes, cuShareData);
                        if (!delBit.isEmpty()) {
                            message.add(createDelSolidifyMessage(delBit));
                        }
                    }
                    // There is no prior bitmap, so no subtraction is needed and the add message
                    // carries all computed bits.
                    RoaringBitmap bit = addIndexes.clone();
                    if (!context.isTreeType) {
                        bit.or(cuShareData);
                        bit.runOptimize();
                    }
                    RoaringBitmap tempBit = context.tempShareData.get(orgId);
                    if (null != tempBit) {
                        bit.or(tempBit);
                        bit.runOptimize();
                    }
                    if (null != context.auditShareData) {
                        bit.or(context.auditShareData);
                        bit.runOptimize();
                    }
                    message.add(createAddSolidifyMessage(bit));
                    messageDto.add(message);
                    publish(messageDto);
                }
                return addIndexes.toArray();
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("清除缓存数据异常，组织【{}】", orgId, e);
                throw new KDBizException(e, new ErrorCode("", "correct org use data error."), new Object[0]);
            }
        } catch (Throwable thrown) {
            primary = thrown;
            throw thrown;
        } finally {
            if (tx != null) {
                if (primary != null) {
                    try {
                        tx.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Chooses the strategy 6 indexes an organisation should hold. It takes its own pairs plus
     * superiors' pairs whose index is audited for that master id. For each master id it keeps one
     * index, the largest. For example, master 100 with {12, 40} contributes 40, and master 200
     * with {7} contributes 7.
     */
    private RoaringBitmap getNeedAddCuShareBitIndexes(Long orgId, Map<Long, Set<BaseDataMaintenanceService.DataInfo>> orgDataMap, Map<Long, Set<Integer>> mstBitIndexMap, Map<Long, List<Long>> allSupers) {
        Map<Long, Set<Integer>> currMstBitIndexMap = new HashMap(16);
        Set<BaseDataMaintenanceService.DataInfo> currDataInfos = (Set) orgDataMap.get(orgId);
        if (!CollectionUtils.isEmpty(currDataInfos)) {
            currDataInfos.forEach(v -> currMstBitIndexMap.computeIfAbsent(v.masterId, k -> new HashSet(16)).add(v.index));
        }
        List<Long> supperOrgIds = (List) allSupers.get(orgId);
        if (!CollectionUtils.isEmpty(supperOrgIds)) {
            for (Long superOrgId : supperOrgIds) {
                Set<BaseDataMaintenanceService.DataInfo> dataInfos = (Set) orgDataMap.get(superOrgId);
                if (CollectionUtils.isEmpty(dataInfos)) {
                    continue;
                }
                for (BaseDataMaintenanceService.DataInfo dataInfo : dataInfos) {
                    Set<Integer> auditIndexes = (Set) mstBitIndexMap.get(dataInfo.masterId);
                    // A superior's row counts only if its exact index appears in the master's
                    // audited set.
                    if ((CollectionUtils.isEmpty(auditIndexes)) || (!auditIndexes.contains(dataInfo.index))) {
                        continue;
                    }
                    currMstBitIndexMap.computeIfAbsent(dataInfo.masterId, k -> new HashSet(16)).add(dataInfo.index);
                }
            }
        }
        RoaringBitmap cuShareBit = new RoaringBitmap();
        for (Map.Entry<Long, Set<Integer>> entry : currMstBitIndexMap.entrySet()) {
            Set<Integer> bitIndexes = (Set) entry.getValue();
            if (bitIndexes.size() > 1) {
                cuShareBit.add(Collections.max(bitIndexes).intValue());
            } else {
                cuShareBit.add(bitIndexes.stream().mapToInt(v -> v.intValue()).toArray());
            }
        }
        return cuShareBit;
    }

    /**
     * Adds the bit indexes of rows created by the given organisations into ownerData or
     * ownerCuShareData. Index 0 and strategy 5 rows are skipped.
     */
    private void initOrgOwnerData(Collection<Long> orgIds, BaseDataMaintenanceService.MaintenanceContext context) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return;
        }
        IDataEntityType dt = ORM.create().getDataEntityType(this.entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append(String.format("select fbitindex, fcreateorgid, fctrlstrategy from %s where fctrlstrategy !=  '5' and ", new Object[]{dt.getAlias()}), new Object[0]).appendIn("fcreateorgid", orgIds.toArray());
        // Flat entities without asynchronous recording ignore strategy 6 entirely.
        if ((!context.asyncRecord) && (!context.isTreeType)) {
            builder.append(" and fctrlstrategy != '6'", new Object[0]);
        }
        DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            while (rs.next()) {
                int bitIndex = rs.getInt("fbitindex");
                if (0 == bitIndex) {
                    continue;
                }
                Long createOrgId = Long.valueOf(rs.getLong("fcreateorgid"));
                // Tree entities treat strategy 6 rows as owned. Flat entities keep them apart as
                // owner-CU-share data.
                if (context.isTreeType) {
                    context.ownerData.computeIfAbsent(createOrgId, k -> new RoaringBitmap()).add(bitIndex);
                } else if ("6".equals(rs.getString("fctrlstrategy"))) {
                    context.ownerCuShareData.computeIfAbsent(createOrgId, k -> new RoaringBitmap()).add(bitIndex);
                } else {
                    context.ownerData.computeIfAbsent(createOrgId, k -> new RoaringBitmap()).add(bitIndex);
                }
            }
            return Boolean.valueOf(true);
        });
    }

    /**
     * Returns the union of the organisations' stored bitmaps. If the read fails, an empty bitmap
     * is returned, so no existing bits are stripped.
     */
    private RoaringBitmap getOrgPresentBit(Collection<Long> orgIds) {
        try {
            RoaringBitmap presentBit = new RoaringBitmap();
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);
            for (BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                if (null != bit) {
                    presentBit.or(bit);
                }
            }
            return presentBit;
        } catch (Exception e) {
            LOGGER.error("获取组织位图数据异常", e);
        }
        return new RoaringBitmap();
    }

    /**
     * Scans the whole entity table once. It fills allCuShareIndexes with every strategy 6 index.
     * Under asynchronous recording it also splits strategy 5 indexes into audited ones, which
     * every organisation gets, and unaudited ones, which are kept per creator.
     */
    private void collectShareData(MaintenanceContext context) {
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = (StringUtils.isBlank(billStatusKey)) || (dt.getProperty(billStatusKey).isDbIgnore());
        StringBuilder builder = new StringBuilder("SELECT FCREATEORGID, FBITINDEX, FCTRLSTRATEGY");
        if (!isIgnoreStatus) {
            builder.append(", ").append(dt.getProperty(billStatusKey).getAlias());
        }
        builder.append(" FROM ").append(dt.getAlias());
        if (context.asyncRecord) {
            builder.append(" WHERE FCTRLSTRATEGY IN ('5', '6')");
        } else {
            builder.append(" WHERE FCTRLSTRATEGY = '6'");
        }
        // Replaced here rather than reused, so that each run starts from the full set.
        context.allCuShareIndexes = new RoaringBitmap();
        DataSet ds = DB.queryDataSet(getClass().getName(), DBRoute.of(dt.getDBRouteKey()), builder.toString());
        Throwable primary = null;
        try {
            for (Row row : ds) {
                Integer index = row.getInteger("FBITINDEX");
                if ("6".equals(row.getString("FCTRLSTRATEGY"))) {
                    context.allCuShareIndexes.add(index.intValue());
                } else {
                    if (!context.asyncRecord) {
                        continue;
                    }
                    // With status ignored, every strategy 5 row is treated as audited.
                    if ((isIgnoreStatus) || (BillStatus.C.name().equals(row.getString(dt.getProperty(billStatusKey).getAlias()))))
                    {
                        context.auditShareData.add(index.intValue());
                    } else {
                        context.tempShareData.computeIfAbsent(row.getLong("FCREATEORGID"), k -> new RoaringBitmap()).add(index.intValue());

                    }
                }
            }
        } catch (Throwable thrown) {
            primary = thrown;
            throw thrown;
        } finally {
            if (ds != null) {
                if (primary != null) {
                    try {
                        ds.close();
                    } catch (Throwable suppressed) {
                        primary.addSuppressed(suppressed);
                    }
                } else {
                    ds.close();
                }
            }
        }
    }

    /**
     * Replaces one non-control-unit organisation's bitmap with exactly the non-zero indexes it
     * created. The organisation comes from a structure record of the control view. Returns false
     * if the record is not a non-CU member of that view, and throws if the view is missing.
     */
    public boolean clearUnCuOrgBit(Long orgStructureId) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("资料视图不存在。", "BaseDataMaintenanceService_0", "bos-bd-business", new Object[0]));
        }
        QFilter[] filters =
                {new QFilter("id", "=", orgStructureId),
                        new QFilter("view.id", "=", ctrlView.getPkValue()),
                        new QFilter("isctrlunit", "=", Boolean.FALSE)};

        DynamicObject orgStructure = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "org.id", filters);
        if (null == orgStructure) {
            LOGGER.error(new KDBizException(String.format("根据组织结构ID:%s, 视图id：%s，无法查询非CU组织信息", new Object[]{orgStructureId, ctrlView.getPkValue()})));
            return false;
        }
        Long orgId = orgStructure.getLong("org.id");
        // Every row created by the organisation is read, whatever its strategy or status.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "bitindex",
                new QFilter[]{new QFilter("createorg", "=", orgId)});
        List<Integer> bitIndexes = new ArrayList(collection.size());
        for (DynamicObject data : collection) {
            int index = data.getInt("bitindex");
            if (0 != index) {
                bitIndexes.add(Integer.valueOf(index));
            }
        }
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            BaseDataUseRelBit useRelBit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), this.entity).get(orgId);
            // If the organisation has no created data and no stored bitmap, nothing is written.
            if ((CollectionUtils.isEmpty(bitIndexes)) && (null == useRelBit)) {
                return true;
            }
            // An existing bitmap with no created data is overwritten with an empty bitmap rather
            // than deleted; an organisation without a stored bitmap gets a new row.
            boolean stored = null != useRelBit;
            useRelBit = eachClearBit(useRelBit, orgId, bitIndexes);
            if (stored) {
                BaseDataUseRelUpdateEngine.update(new ArrayList(Collections.singleton(useRelBit)), this.entity);
            } else {
                BaseDataUseRelUpdateEngine.insert(new ArrayList(Collections.singleton(useRelBit)), this.entity);
            }
            writOpLog(Collections.singleton(useRelBit));
            return true;
        } catch (Exception e) {
            LOGGER.error("清除单个非CU组织位图异常...", e);
            throw new KDBizException(e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Resets every non-control-unit organisation of the control view in batches on a pool thread.
     * Each batch holds the unified lock. It returns true only if all batches succeed within the
     * timeout.
     */
    public boolean clearAllUnCuOrgBit() {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("资料视图不存在。", "BaseDataMaintenanceService_0", "bos-bd-business", new Object[0]));
        }
        QFilter[] filters =
                {new QFilter("view.id", "=", ctrlView.getPkValue()),
                        new QFilter("isctrlunit", "=", Boolean.FALSE)};

        Map<Object, DynamicObject> orgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id,org.number", filters);

        Map<Long, String> orgMap = new HashMap(orgStructureMap.size());
        for (DynamicObject value : orgStructureMap.values()) {
            orgMap.put(value.getLong("org.id"), value.getString("org.number"));
        }
        // Loads creator and index for all affected organisations in one query, grouped as org to
        // non-zero indexes.
        DynamicObjectCollection collection = QueryServiceHelper.query(this.entity, "createorg, bitindex",
                new QFilter[]{new QFilter("createorg", "in", orgMap.keySet())});

        Map<Long, Set<Integer>> indexMap = new HashMap(16);
        for (DynamicObject data : collection) {
            int index = data.getInt("bitindex");
            if (0 == index) {
                continue;
            }
            Long orgId = getLongDataFromDynamicObject(data.get("createorg"));
            indexMap.computeIfAbsent(orgId, k -> new HashSet(16)).add(Integer.valueOf(index));
        }
        Future<Boolean> future = BaseDataThreadPools.submit(() ->
        {
            boolean success = true;
            List<Long> orgIds = new ArrayList(orgMap.keySet());
            int size = orgIds.size();
            // The page count is rounded up. For example, with a batch size of 100, 250
            // organisations give 3 pages of 100, 100 and 50.
            int totalPage = size % BaseDataCommon.BATCH_MAX.intValue() > 0 ? size / BaseDataCommon.BATCH_MAX.intValue() + 1 : size / BaseDataCommon.BATCH_MAX.intValue();
            for (int pageNo = 0; pageNo < totalPage; pageNo++) {
                int fromIndex = pageNo * BaseDataCommon.BATCH_MAX.intValue();
                int toIndex = Math.min(BaseDataCommon.BATCH_MAX.intValue() * (pageNo + 1), size);
                List<Long> values = orgIds.subList(fromIndex, toIndex);
                if (!batchClearUnCuOrgBit(values, indexMap)) {
                    success = false;
                }
            }
            return Boolean.valueOf(success);
        }, BaseDataTaskType.CTRL_CLEAR_BIT_TASK, RequestContext.get());
        try {
            // A timeout or failure returns false. Future.get with a timeout does not cancel the
            // task, so the batches may still finish afterwards.
            long timeout = getThreadWaitTimeOut();
            return future.get(timeout, TimeUnit.MILLISECONDS).booleanValue();
        } catch (Exception e) {
            LOGGER.error("异步清除任务执行异常", e);
        }
        return false;
    }

    /**
     * Resets the bitmaps of one batch. Only organisations that already have a stored bitmap are
     * updated. Errors are logged and reported as false, so the remaining batches still run.
     */
    private boolean batchClearUnCuOrgBit(List<Long> orgIds, Map<Long, Set<Integer>> indexMap) {
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            try {
                Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, this.entity);
                List<BaseDataUseRelBit> updates = new ArrayList(useRelBitMap.size());
                for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                    Long orgId = entry.getKey();
                    BaseDataUseRelBit value = entry.getValue();
                    Set<Integer> indexes = (Set) indexMap.get(orgId);
                    if (null != value) {
                        updates.add(eachClearBit(value, orgId, indexes));
                    }
                }
                if (!updates.isEmpty()) {
                    BaseDataUseRelUpdateEngine.update(new ArrayList(updates), this.entity);
                    writOpLog(updates);
                }
                return true;
            } catch (Exception e) {
                LOGGER.error(String.format("批量清除非CU组织位图异常，组织信息为【%s】", new Object[]{JSON.toJSONString(orgIds)}), e);
                return false;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds a fresh bitmap from the indexes and sets it on the entry, discarding the old bits. A
     * null entry is created for the organisation, and null or empty indexes give an empty bitmap.
     */
    private BaseDataUseRelBit eachClearBit(BaseDataUseRelBit useRelBit, Long orgId, Collection<Integer> indexes) {
        RoaringBitmap bit = CollectionUtils.isEmpty(indexes) ? new RoaringBitmap() : RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
        bit.runOptimize();
        if (null == useRelBit) {
            useRelBit = new BaseDataUseRelBit();
            useRelBit.setOrgId(orgId);
        }
        useRelBit.setBit(bit);
        return useRelBit;
    }

    /**
     * Writes one operation log per updated organisation, all in a single batch and sharing one
     * timestamp.
     */
    private void writOpLog(Collection<BaseDataUseRelBit> useRelBits) {
        List<AppLogInfo> logInfos = new ArrayList(10);
        Date opTime = new Date();
        for (BaseDataUseRelBit useRelBit : useRelBits) {
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, null, "clear_un_cu_org_bit", this.entity, BizAppServiceHelp.getAppIdByFormNum(this.entity));
            appLogInfo.setOpDescription(String.format("execute clear_un_cu_org_bit [Org:%s, Entity:%s]", new Object[]{useRelBit.getOrgId(), this.entity}));
            logInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(logInfos);
    }

    /**
     * The wait for the asynchronous clear is read from the bit.clear.timeout system property in
     * milliseconds. If the property is unset or blank, the wait is 5 minutes (300000 ms). A
     * non-numeric value throws NumberFormatException.
     */
    private long getThreadWaitTimeOut() {
        String timeout = System.getProperty("bit.clear.timeout");
        if (StringUtils.isBlank(timeout)) {
            return TimeUnit.MINUTES.toMillis(5L);
        }
        return Long.parseLong(timeout);
    }

    /**
     * Holds the state of one correction run. The set-based constructor leaves route, tableName and
     * shareData unset. The map-based constructor leaves allCuShareIndexes, presentCuShareBit,
     * tempShareData and auditShareData unset.
     */
    private static final class MaintenanceContext {
        private boolean isTreeType;
        private boolean asyncRecord;
        /**
         * Holds all strategy 6 indexes of the entity. Each organisation's delete message is built
         * from a copy, so it stays whole for the run.
         */
        private RoaringBitmap allCuShareIndexes;
        /**
         * Holds the strategy 6 indexes currently stored for the run's organisations, which are
         * stripped before re-adding.
         */
        private RoaringBitmap presentCuShareBit;
        /**
         * Maps a creator org to the indexes merged into its stored bitmap.
         */
        private Map<Long, RoaringBitmap> ownerData;
        /**
         * Maps a creator org to its strategy 6 indexes that are shared down to sub-units.
         */
        private Map<Long, RoaringBitmap> ownerCuShareData;
        /**
         * Maps a creator org to its strategy 5 indexes. This map is used only by the map-based
         * correction.
         */
        private Map<Long, RoaringBitmap> shareData;
        /**
         * Maps a creator org to its unaudited strategy 5 indexes, which only that org's add
         * message carries.
         */
        private Map<Long, RoaringBitmap> tempShareData;
        /**
         * Holds audited strategy 5 indexes that are added to every organisation's message.
         */
        private RoaringBitmap auditShareData;
        /**
         * Set to 0 until a control view id is read. Zero selects the per-creator share path.
         */
        private Long viewId;
        private DBRoute route;
        private String tableName;

        private MaintenanceContext(String entity, boolean asyncRecord) {
            this.ownerData = new HashMap(16);
            this.ownerCuShareData = new HashMap(16);

            this.viewId = Long.valueOf(0L);

            this.asyncRecord = asyncRecord;
            this.isTreeType = AbstractBaseDataService.isTreeTypeBaseData(entity);
            this.allCuShareIndexes = new RoaringBitmap();
            this.presentCuShareBit = new RoaringBitmap();
            this.tempShareData = new HashMap(16);
            this.auditShareData = new RoaringBitmap();
        }

        private MaintenanceContext(boolean isTreeType, DBRoute route, String tableName) {
            this.ownerData = new HashMap(16);
            this.ownerCuShareData = new HashMap(16);

            this.viewId = Long.valueOf(0L);

            this.isTreeType = isTreeType;
            this.route = route;
            this.tableName = tableName;
            this.shareData = new HashMap(16);
        }

        /**
         * Collects every organisation touched by the owner, owner-CU-share and share maps.
         * Duplicates are merged by the set.
         */
        private Collection<Long> getUseOrgIds() {
            Set<Long> orgIds = new HashSet(10);
            orgIds.addAll(this.ownerData.keySet());
            orgIds.addAll(this.ownerCuShareData.keySet());
            // shareData is left unset by the set-based constructor, hence this check before
            // reading it.
            if (!CollectionUtils.isEmpty(this.shareData)) {
                orgIds.addAll(this.shareData.keySet());
            }
            return orgIds;
        }
    }

    /**
     * Pairs a master id with a bit index. Equality and hash use only the index, so a set holds at
     * most one entry per index, whatever the master id.
     */
    private static final class DataInfo {
        private Long masterId;
        private Integer index;

        private DataInfo(Long masterId, int index) {
            this.masterId = masterId;
            this.index = Integer.valueOf(index);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj instanceof DataInfo)) {
                return Objects.equals(this.index, ((DataInfo) obj).index);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.index);
        }
    }
}
