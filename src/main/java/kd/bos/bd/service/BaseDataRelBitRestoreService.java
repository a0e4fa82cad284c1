/*
 * Rebuilds a base data entity's solidify table from each organization's usage bitmap on a
 * background thread, and keeps progress and stop requests in a shared cache keyed by entity and
 * account. relBitRestore first writes an operation log and does nothing more while a progress
 * record exists. It then validates the control strategy, loads the bitmaps of every control unit
 * in the control view, truncates the target table and submits the work to a pool thread. The
 * worker builds a context of share indexes and parent links, then inserts one row per bit for each
 * organization in batches. When the loop finishes it marks the strategy as solidified and clears
 * the cache; a stop request or a failure ends it early.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.SolidifyProgressInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * @Description 执行固化还原操作
 */
@SdkInternal
public class BaseDataRelBitRestoreService extends AbstractBaseDataService {

    private final static Log LOGGER = LogFactory.getLog(BaseDataRelBitRestoreService.class);
    /**
     * Primary key of the entity's control view, resolved once in the constructor; it scopes both
     * the control-unit lookup and the org-structure query in RestoreOpDataContext.
     */
    private final Long ctrlViewId;

    public BaseDataRelBitRestoreService(String entity) {
        // super.init sets the inherited entity field, which every cache key, query and validation
        // below depends on.
        super.init(entity);
        // 获取控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        ctrlViewId = (Long) ctrlView.getPkValue();
    }

    /**
     * Returns null when nothing is cached for the entity in the current account; a non-null result
     * is what makes relBitRestore return at once.
     */
    public static SolidifyProgressInfo getSolidifyProgressInfo(String entity) {
        String cacheValue = (String) BD_COMMON_CACHE.get(getCacheType(entity), entity);
        if (StringUtils.isBlank(cacheValue)) {
            return null;
        }
        return SerializationUtils.fromJsonString(cacheValue, SolidifyProgressInfo.class);
    }

    /**
     * True for any non-blank stop marker, whereas isStop also requires the marker to parse as
     * true.
     */
    public static boolean manualInterrupt(String entity) {
        return StringUtils.isNotBlank((String) BD_COMMON_CACHE.get(getCacheType(entity), entity + "_stop"));
    }

    /**
     * Writing the marker makes run end before its next organization, and removing the progress
     * record makes executeOrgRelBitSolidify log a loss and skip an organization that is reached
     * before that check.
     */
    public static void stop(String entity) {
        String type = getCacheType(entity);
        BD_COMMON_CACHE.put(type, entity + "_stop", Boolean.TRUE.toString());
        BD_COMMON_CACHE.remove(type, entity);
    }

    private static boolean isStop(String entity) {
        String value = (String) BD_COMMON_CACHE.get(getCacheType(entity), entity + "_stop");
        return !StringUtils.isBlank(value) && Boolean.parseBoolean(value);
    }

    /**
     * Clears both the stop marker and the progress record; it runs before a new restore starts and
     * after a successful one.
     */
    private void reset() {
        String type = getCacheType(entity);
        BD_COMMON_CACHE.remove(type, entity + "_stop");
        BD_COMMON_CACHE.remove(type, entity);
    }

    /**
     * Keys are scoped per entity and per account, e.g. entity "bd_x" in account "9" gives
     * "bd_solidify_pro_bd_x_9"; this reads RequestContext, so callers on the pool thread rely on
     * the context handed to the pool.
     */
    private static String getCacheType(String entity) {
        RequestContext context = RequestContext.get();
        return String.format("bd_solidify_pro_%s_%s", entity, context.getAccountId());
    }

    private void cacheSolidifyProgressInfo(SolidifyProgressInfo info) {
        String value = SerializationUtils.toJsonString(info);
        BD_COMMON_CACHE.put(getCacheType(entity), entity, value);
    }

    /**
     * The steps run in this order so that a failing bitmap query throws before reset and truncate
     * touch anything, and so that the progress record is cached before the worker reads it.
     */
    public void relBitRestore() {
        writOpLog();
        SolidifyProgressInfo progressInfo = getSolidifyProgressInfo(entity);
        if (null != progressInfo) {
            return;
        }
        DynamicObject config = validate();
        // 获取所有管控单元
        Set<Long> allCuOrgIds = getAllCuOrgByViewId(ctrlViewId, null);
        // 查询各组织的使用关系位图
        Map<Long, BaseDataUseRelBit> useRelBitMap;
        try {
            useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allCuOrgIds, entity);
        } catch (Exception e) {
            LOGGER.error("获取组织位图发生异常", e);
            throw new KDBizException(ResManager.loadKDString("获取组织位图发生异常，请联系管理员。", "BaseDataRelBitRestoreService_4", "bos-bd-business"));
        }
        reset();
        DynamicObject solidifyObj = config.getDynamicObject("solidifyobj");
        String solidifyEntity = solidifyObj.getPkValue().toString();
        IDataEntityType dt = ORM.create().newDynamicObject(solidifyEntity).getDataEntityType();
        String tableName = dt.getAlias();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        // Every existing row is removed; the table is the alias of the configured solidify
        // object's entity, routed by that entity's DB route key.
        DB.execute(route, "truncate table " + tableName);
        // The total is the number of control units, and the worker adds one for each organization
        // it writes successfully.
        progressInfo = new SolidifyProgressInfo(allCuOrgIds.size());
        cacheSolidifyProgressInfo(progressInfo);
        BaseDataThreadPools.execute(new SolidifyRunnable(tableName, useRelBitMap, allCuOrgIds, route), BaseDataTaskType.CTRL_BIT_SOLIDIFY_TASK, RequestContext.get());
    }

    /**
     * Builds the full index set for one organization and writes it through execute. The source
     * bitmap is copied into a new one, so the bitmap held in useRelBitMap is not changed. The
     * union holds the audited strategy-5 indexes shared by all, the organization's own unaudited
     * indexes, its audited strategy-6 indexes, and those of its ancestors. RoaringBitmap removes
     * duplicates: bit {3,7}, shares [7,9] and parent [12] give rows 3, 7, 9 and 12.
     */
    private void insert(RestoreOpDataContext context, String sql, Long orgId, RoaringBitmap bit, DBRoute route) {
        RoaringBitmap insertBit = new RoaringBitmap();
        if (null != bit) {
            insertBit.or(bit);
        }
        addBit(context.auditShares, insertBit);
        addBit(context.unAuditShareMap.get(orgId), insertBit);
        addBit(context.unAuditCuShareMap.get(orgId), insertBit);
        addBit(context.cuShareTypeMap.get(orgId), insertBit);
        collParentData(orgId, insertBit, context);
        if (context.stop) {
            return;
        }
        this.execute(sql, orgId, insertBit.toArray(), route, context);
    }

    /**
     * Climbs supOrgMap one parent at a time and adds each ancestor's audited strategy-6 indexes;
     * it stops when a parent is missing or 0, so recursion depth equals hierarchy depth.
     */
    private void collParentData(Long orgId, RoaringBitmap bit, RestoreOpDataContext context) {
        Long pId = context.supOrgMap.get(orgId);
        if (null == pId || 0 == pId) {
            return;
        }
        addBit(context.cuShareTypeMap.get(pId), bit);
        collParentData(pId, bit, context);
    }

    /**
     * A null or empty list adds nothing.
     */
    private void addBit(List<Integer> indexes, RoaringBitmap bit) {
        if (!CollectionUtils.isEmpty(indexes)) {
            bit.add(covertIntegerList2IntArr(indexes));
        }
    }

    /**
     * Ids for all rows are generated up front, and rows are flushed in batches of 10000: 25000
     * indexes give two full batches and a final one of 5000. The stop flag is checked per row, so
     * a stop can leave a partial set of rows for an organization.
     */
    private void execute(String sql, Long orgId, int[] indexes, DBRoute route, RestoreOpDataContext context) {
        List<Object[]> params = new ArrayList<>(10000);
        long[] ids = DB.genGlobalLongIds(indexes.length);
        for (int i = 0; i < indexes.length; i++) {
            if (context.stop) {
                return;
            }
            params.add(new Object[]{ids[i], indexes[i], orgId});
            if (10000 == params.size()) {
                if (context.stop) {
                    return;
                }
                DB.executeBatch(route, sql, params);
                params.clear();
            }
        }
        if (context.stop) {
            return;
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, sql, params);
        }
    }

    /**
     * Loads the entity's control strategy. It requires upgradestatus "2", enablesolidify on,
     * solidifystatus off and a non-blank solidifyobj, and throws KDBizException on the first rule
     * that fails.
     */
    private DynamicObject validate() {
        QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", entity)};
        String selectFields = "upgradestatus, checkstatus, solidifyobj, enablesolidify, solidifystatus";
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
        if (!"2".equals(config.getString("upgradestatus"))) {
            throw new KDBizException(ResManager.loadKDString("不是新模型，不能执行固化还原操作。", "BaseDataRelBitRestoreService_0", "bos-bd-business"));
        }
        if (!config.getBoolean("enablesolidify")) {
            throw new KDBizException(ResManager.loadKDString("未开启水平分表，不能执行固化还原。", "BaseDataRelBitRestoreService_1", "bos-bd-business"));
        }
        if (config.getBoolean("solidifystatus")) {
            throw new KDBizException(ResManager.loadKDString("固化还原已经完成，不能重复执行。", "BaseDataRelBitRestoreService_2", "bos-bd-business"));
        }
        if (StringUtils.isBlank(config.get("solidifyobj"))) {
            throw new KDBizException(ResManager.loadKDString("固化对象不存在，请先配置固化对象。", "BaseDataRelBitRestoreService_3", "bos-bd-business"));
        }
        return config;
    }

    private void writOpLog() {
        // This local shadows the entity field, so the log is recorded under this form's number and
        // its app rather than under the base data entity.
        String entity = "bd_bdctrstratege_formcard";
        String appId = BizAppServiceHelp.getAppIdByFormNum(entity);
        MultiLangEnumBridge opName = new MultiLangEnumBridge("固化还原", "BaseDataRelBitRestoreService_7", "bos-bd-business");
        OpLogAppInfo appLogInfo = buildAppLogInfo(new Date(), null, "Bit Restore", opName, entity, appId);
        appLogInfo.setOpDesc(new MultiLangEnumBridge("执行位图固化还原操作。", "BaseDataRelBitRestoreService_6",
                "bos-bd-business"));
        List<AppLogInfo> logInfos = new ArrayList<AppLogInfo>(1);
        logInfos.add(appLogInfo);
        LogServiceHelper.addBatchLog(logInfos);
    }


    /**
     * Runs on a pool thread and writes one organization at a time, reading the progress record and
     * stop marker from the shared cache between organizations.
     */
    private class SolidifyRunnable implements Runnable {
        private final Map<Long, BaseDataUseRelBit> useRelBitMap;
        private final Collection<Long> orgIds;
        private final DBRoute route;
        private final String insertSql;
        /**
         * Created in run rather than in the constructor, so the org-structure and share-index
         * queries execute on the pool thread.
         */
        private RestoreOpDataContext context;

        private SolidifyRunnable(String tableName, Map<Long, BaseDataUseRelBit> useRelBitMap, Collection<Long> orgIds, DBRoute route) {
            this.useRelBitMap = useRelBitMap;
            this.orgIds = orgIds;
            this.route = route;
            // The placeholder order matches the rows built in execute: id, bit index,
            // organization.
            this.insertSql = "insert into " + tableName + " (fid, fbitindex, fuseorgid) values (?, ?, ?);";
        }

        @Override
        public void run() {
            LOGGER.info("--------------异步固化任务开始执行--------------------");
            try {
                context = new RestoreOpDataContext(orgIds);
            } catch (Exception e) {
                LOGGER.error("构建固化还原上下文异常", e);
                SolidifyProgressInfo info = getSolidifyProgressInfo(entity);
                if (null != info) {
                    markFailed(info, e);
                }
                return;
            }
            // Iterates the organizations returned by the bitmap query, which may be fewer than the
            // control units counted in progress.
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                if (context.stop) {
                    return;
                }
                // The cached marker is checked before every organization, so stop takes effect
                // only between organizations or inside execute through context.stop.
                if (isStop(entity)) {
                    context.stop = true;
                    return;
                }
                executeOrgRelBitSolidify(entry.getKey(), entry.getValue());
            }
            // Reached only when the loop completes; a stop or failure returns earlier and leaves
            // solidifystatus off.
            this.updateSolidifyStatus();
            LOGGER.info("--------------异步固化任务执行结束--------------------");
        }

        private void executeOrgRelBitSolidify(Long orgId, BaseDataUseRelBit value) {
            // Progress is re-read from the cache each time so that a removed record is noticed;
            // that organization is then skipped and the loop continues.
            SolidifyProgressInfo info = getSolidifyProgressInfo(BaseDataRelBitRestoreService.this.entity);
            if (null == info) {
                LOGGER.error("进度信息丢失.", new KDBizException("progress information loss."));
                return;
            }
            try {
                LOGGER.info("--------------开始执行组织【" + orgId + "】的固化还原--------------------");
                insert(context, insertSql, orgId, value.getBit(), route);
                if(context.stop || isStop(entity)) {
                    context.stop = true;
                    return;
                }
                // Counted only after every row for the organization has been written.
                info.incr(1);
                cacheSolidifyProgressInfo(info);
            } catch (Exception e) {
                LOGGER.error(String.format("固化组织位图数据异常，【%s】", orgId), e);
                markFailed(info, e);
                context.stop = true;
            }
        }

        /**
         * Records the failure on the cached progress, with the exception's message or, when it
         * has none, the generic one.
         */
        private void markFailed(SolidifyProgressInfo info, Exception e) {
            String msg = e.getMessage();
            if (null == msg) {
                msg = ResManager.getKDString("BaseDataRelBitRestoreService_8", "bos-bd-business");
            }
            info.setMessage(msg);
            info.setSuccess(false);
            cacheSolidifyProgressInfo(info);
        }

        /**
         * Setting solidifystatus makes validate reject any later restore; reset then removes the
         * progress record and the stop marker.
         */
        private void updateSolidifyStatus() {
            QFilter[] filters = new QFilter[]{new QFilter("basedataid", "=", entity)};
            String prop = "solidifystatus";
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", prop, filters);
            config.set(prop, Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{config});
            reset();
        }
    }

    /**
     * Share indexes are grouped by the creating organization. auditShares holds audited strategy-5
     * indexes applied to every organization, and cuShareTypeMap holds audited strategy-6 indexes,
     * which also reach descendants. The two unAudit maps hold unaudited strategy-5 and strategy-6
     * indexes, which apply only to their own organization. supOrgMap maps child to parent.
     */
    private class RestoreOpDataContext {
        private boolean stop;
        private final List<Integer> auditShares;
        private final Map<Long, List<Integer>> unAuditShareMap;
        private final Map<Long, List<Integer>> unAuditCuShareMap;
        private final Map<Long, List<Integer>> cuShareTypeMap;
        private final Map<Long, Long> supOrgMap;

        private RestoreOpDataContext(Collection<Long> allCuOrgIds) {
            this.auditShares = new ArrayList<>(10);
            this.unAuditShareMap = new HashMap<>(0);
            this.unAuditCuShareMap = new HashMap<>(0);
            this.cuShareTypeMap = new HashMap<>(0);
            this.supOrgMap = new HashMap<>(16);
            // Only unfrozen control units of this view within the given set are loaded, so a
            // parent outside that set ends the climb in collParentData.
            QFilter[] filters = new QFilter[]{
                    new QFilter("view.id", "=", ctrlViewId),
                    new QFilter("isctrlunit", "=", Boolean.TRUE),
                    new QFilter("isfreeze", "=", Boolean.FALSE),
                    new QFilter("org.id", "in", allCuOrgIds)
            };
            try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure",
                    "org.id, parent.id", filters)) {
                for (Row row : ds) {
                    supOrgMap.put(row.getLong("org.id"), row.getLong("parent.id"));
                }
            }
            initShareTypeData(entity);
        }

        /**
         * Reads every strategy 5 or 6 row of the entity's table and sorts its bit index into the
         * context collections.
         */
        private void initShareTypeData(final String entity) {
            final BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
            final String billStatusKey = dt.getBillStatus();
            // With no bill status field, or one that is not stored, every row counts as audited.
            final boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy");
            if (!isIgnoreStatus) {
                final String statusField = dt.getProperty(billStatusKey).getAlias();
                builder.append(", ").append(statusField);
            }
            builder.append(" from ").append(dt.getAlias()).append(" where ").append("fctrlstrategy in ('5', '6')");
            DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                while (rs.next()) {
                    int index = rs.getInt("fbitindex");
                    // Index 0 is skipped and never reaches any share list.
                    if (0 == index) {
                        continue;
                    }
                    String ctrlStrategy = rs.getString("fctrlstrategy");
                    Long createOrgId = rs.getLong("fcreateorgid");
                    if (isIgnoreStatus) {
                        if ("5".equals(ctrlStrategy)) {
                            auditShares.add(index);
                        } else {
                            cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                        }
                    } else {
                        final String statusField = dt.getProperty(billStatusKey).getAlias();
                        // Only status C counts as audited; any other status goes to the unaudited
                        // maps.
                        if (BillStatus.C.name().equals(rs.getString(statusField))) {
                            if ("5".equals(ctrlStrategy)) {
                                auditShares.add(index);
                            } else {
                                cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            }
                        } else {
                            if ("5".equals(ctrlStrategy)) {
                                unAuditShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            } else {
                                unAuditCuShareMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                            }
                        }
                    }
                }
                return true;
            });
        }
    }
}
