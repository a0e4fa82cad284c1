/*
 * Writes the control log (t_bd_ctrllog) of base-data control operations: assign, cancel assign,
 * individualize, transfer of the management right, change of control strategy, and setting or
 * cancelling control units of an org view. One row is written per record and org (per org for the
 * view operations), with the outcome and its message, the operating org and user, and the source
 * of the operation (manual, import, API, ...). The source, and the id of the object that started
 * the operation, are kept per thread in THREAD_LOCAL by the caller before the operation; each
 * save reads them and then clears them, so the next operation on a pooled thread starts without a
 * source. Logs are written in a transaction of their own, and a failure to write is only logged,
 * so it never undoes or fails the operation.
 */
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础资料管控日志
 */
public class BDCtrlLogHelper {

    private static final Log LOGGER = LogFactory.getLog(BDCtrlLogHelper.class);

    /**
     * 当前线程的日志来源信息：source 操作来源，opSourceId 来源对象ID
     */
    public static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    private static final String KEY_SOURCE = "source";
    private static final String KEY_OP_SOURCE_ID = "opSourceId";

    /**
     * 操作类型
     */
    static final String OP_ASSIGN = "assign";
    static final String OP_CANCEL_ASSIGN = "cancelassign";
    static final String OP_INDIVIDUALIZE = "individualize";
    static final String OP_CHANGE_MANAGE_RIGHT = "changemanageright";
    static final String OP_CHANGE_CTRL_STRATEGY = "changectrlstrategy";
    static final String OP_SET_CTRL_UNIT = "setctrlunit";
    static final String OP_CANCEL_CTRL_UNIT = "cancelctrlunit";

    private static final String INSERT = "insert into t_bd_ctrllog (fid, foptype, fentity, fviewid, fdataid, forgid, "
            + "foporgid, fsuccess, fmessage, fdescription, fsource, fopsourceid, fopuserid, foptime) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final int MESSAGE_MAX_LENGTH = 2000;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private BDCtrlLogHelper() {
    }

    /**
     * Puts the source into this thread's map, creating the map if needed; it stays there until the
     * next LogContext is built on this thread, which reads it and clears the map.
     */
    public static void setLogSourceType(BDCtrlOperateSource source) {
        getThreadLocalMap().put(KEY_SOURCE, source);
    }

    /**
     * @return 当前线程的操作来源，未设置时为null
     */
    public static BDCtrlOperateSource getLogSourceType() {
        // Reads without creating a map, so a thread that never set a source gets null here and
        // OTHER in the log.
        Map<String, Object> map = THREAD_LOCAL.get();
        return null == map ? null : (BDCtrlOperateSource) map.get(KEY_SOURCE);
    }

    public static void setOpSourceId(Long opSourceId) {
        getThreadLocalMap().put(KEY_OP_SOURCE_ID, opSourceId);
    }

    public static Long getOpSourceId() {
        Map<String, Object> map = THREAD_LOCAL.get();
        return null == map ? null : (Long) map.get(KEY_OP_SOURCE_ID);
    }

    /**
     * Creates the per-thread map lazily, so the setters can be called in any order and share one
     * map.
     */
    private static Map<String, Object> getThreadLocalMap() {
        Map<String, Object> map = THREAD_LOCAL.get();
        if (null == map) {
            map = new HashMap<>(4);
            THREAD_LOCAL.set(map);
        }
        return map;
    }

    /**
     * 分配日志
     *
     * @param result      分配结果：数据ID - (组织ID - 失败原因)
     * @param instruction 整体失败时的说明
     */
    public static void saveAssignLog(String entity, Long assignOrgId, List<Long> dataIds, List<Long> orgIds,
                                     Map<Long, Map<Long, String>> result, String instruction) {
        // The context takes and clears the thread's source when it is built, so setLogSourceType
        // and setOpSourceId must be called before this save method, not after.
        LogContext context = new LogContext(OP_ASSIGN, entity, assignOrgId);
        // With per-pair reasons the pairs not listed succeeded; without them the call's outcome
        // applies to every pair, and an instruction is only given when the call failed.
        boolean detailed = null != result && !result.isEmpty();
        // With dataIds [1, 2], orgIds [10, 20] and result {1: {20: "x"}}, pair (1, 20) fails with
        // "x" and the other three succeed. With an empty result and instruction "err", all four
        // pairs fail with "err".
        for (Long dataId : dataIds) {
            Map<Long, String> failed = detailed ? result.get(dataId) : null;
            for (Long orgId : orgIds) {
                if (null != failed && failed.containsKey(orgId)) {
                    context.add(null, dataId, orgId, false, failed.get(orgId), null);
                } else if (detailed) {
                    context.add(null, dataId, orgId, true, null, null);
                } else {
                    // Without per-pair reasons, a null instruction marks the pair a success and
                    // any instruction marks it a failure with that text.
                    context.add(null, dataId, orgId, null == instruction, instruction, null);
                }
            }
        }
        context.save();
    }

    /**
     * 取消分配日志
     *
     * @param results 取消分配结果，失败结果未列出组织时对该数据的全部组织有效，未列出数据时对全部数据有效
     */
    public static void saveCancelAssignLog(String entity, Long opOrgId, List<Long> dataIds, List<Long> orgIds,
                                           List<CancelAssignResult> results, String instruction) {
        LogContext context = new LogContext(OP_CANCEL_ASSIGN, entity, opOrgId);
        // Only failed results matter; a successful result never changes a pair's reason.
        List<CancelAssignResult> failures = new ArrayList<>(10);
        if (null != results) {
            results.stream().filter(r -> !r.isSuccess()).forEach(failures::add);
        }
        for (Long dataId : dataIds) {
            for (Long orgId : orgIds) {
                // Each pair starts with the instruction as its reason, and the first failure that
                // matches it replaces that reason.
                String reason = instruction;
                for (CancelAssignResult failure : failures) {
                    // A failure with no data id matches every record, and one with no org list
                    // matches every org.
                    boolean dataMatch = null == failure.getDataId() || failure.getDataId().equals(dataId);
                    boolean orgMatch = null == failure.getOrgIds() || failure.getOrgIds().contains(orgId);
                    if (dataMatch && orgMatch) {
                        // A null error message becomes "" so the pair is still logged as failed,
                        // since success is decided by the reason being null.
                        reason = null == failure.getErrorMsg() ? "" : failure.getErrorMsg();
                        break;
                    }
                }
                context.add(null, dataId, orgId, null == reason, reason, null);
            }
        }
        context.save();
    }

    /**
     * 个性化日志
     *
     * @param failMap 数据ID - 失败原因
     */
    public static void saveIndividualizeLog(String entity, List<Long> dataIds, Long useOrgId, Map<Long, String> failMap) {
        LogContext context = new LogContext(OP_INDIVIDUALIZE, entity, useOrgId);
        // A null failMap is read as every record succeeded; a record absent from the map gets a
        // null message.
        Map<Long, String> failed = null == failMap ? Collections.emptyMap() : failMap;
        for (Long dataId : dataIds) {
            boolean success = !failed.containsKey(dataId);
            context.add(null, dataId, useOrgId, success, failed.get(dataId), null);
        }
        context.save();
    }

    /**
     * 管理权转让日志，组织为转让的目标组织
     */
    public static void saveChangeManageRightLog(String entity, List<Long> dataIds, Long useOrgId, Long targetOrgId) {
        // Each record is logged as a success against the target org, while the use org is stored
        // as the operating org.
        LogContext context = new LogContext(OP_CHANGE_MANAGE_RIGHT, entity, useOrgId);
        for (Long dataId : dataIds) {
            context.add(null, dataId, targetOrgId, true, null, null);
        }
        context.save();
    }

    /**
     * 变更控制策略日志，说明中记录原控制策略和当前控制策略
     */
    public static void saveChangeCtrlStrategyLog(String entity, Long useOrgId, List<Long> dataIds, String oldCtrlStrategy,
                                                 BaseDataResponse response) {
        LogContext context = new LogContext(OP_CHANGE_CTRL_STRATEGY, entity, useOrgId);
        // The strategy is read after the change, so the description shows the strategy now in the
        // table. For example, old "1" and stored "2" give "1->2".
        Map<Long, String> strategies = queryCtrlStrategy(entity, dataIds);
        Map<Long, Map<Long, String>> result = response.getResult();
        for (Long dataId : dataIds) {
            Map<Long, String> failed = null == result ? null : result.get(dataId);
            // A record succeeds only when the whole response succeeded and it has no per-org
            // failure.
            boolean success = response.isSuccess() && (null == failed || failed.isEmpty());
            String reason = null;
            if (null != failed && !failed.isEmpty()) {
                // Several org messages for one record are joined with line breaks, and they take
                // precedence over the response's overall error message.
                reason = String.join("\n", failed.values());
            } else if (!response.isSuccess()) {
                reason = response.getErrorMsg();
            }
            String description = oldCtrlStrategy + "->" + strategies.get(dataId);
            context.add(null, dataId, useOrgId, success, reason, description);
        }
        context.save();
    }

    /**
     * 组织设为管控单元日志
     */
    public static void saveSetCtrlUnitLog(Long viewId, List<Long> orgIds) {
        saveCtrlUnitLog(OP_SET_CTRL_UNIT, viewId, orgIds);
    }

    /**
     * 组织取消管控单元日志
     */
    public static void saveCancelCtrlUnitLog(Long viewId, List<Long> orgIds) {
        saveCtrlUnitLog(OP_CANCEL_CTRL_UNIT, viewId, orgIds);
    }

    private static void saveCtrlUnitLog(String opType, Long viewId, List<Long> orgIds) {
        // View operations carry no entity, operating org or data id; rows are keyed by the view
        // and the org.
        LogContext context = new LogContext(opType, null, null);
        for (Long orgId : orgIds) {
            context.add(viewId, null, orgId, true, null, null);
        }
        context.save();
    }

    /**
     * Returns whatever was read; if the query fails, the error is logged and an empty or partial
     * map is returned, so the log is still saved.
     */
    private static Map<Long, String> queryCtrlStrategy(String entity, Collection<Long> dataIds) {
        Map<Long, String> strategies = new HashMap<>(dataIds.size());
        if (dataIds.isEmpty()) {
            return strategies;
        }
        try {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fid, fctrlstrategy from ").append(dt.getAlias()).append(" where ")
                    .appendIn("fid", dataIds.toArray());
            // The callback fills the map as a side effect, so its return value is unused.
            DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
                while (rs.next()) {
                    strategies.put(rs.getLong("fid"), rs.getString("fctrlstrategy"));
                }
                return null;
            });
        } catch (Exception e) {
            LOGGER.error("查询控制策略失败", e);
        }
        return strategies;
    }

    /**
     * 一次操作的日志行，按操作来源和操作人统一填充
     */
    private static final class LogContext {
        private final String opType;
        private final String entity;
        private final Long opOrgId;
        private final String source;
        private final Long opSourceId;
        private final List<Object[]> rows = new ArrayList<>(16);
        /**
         * The time and user are taken once per context, so every row of one operation carries the
         * same time and user; this needs a current RequestContext on the thread.
         */
        private final Date opTime = new Date();
        private final long userId = RequestContext.get().getCurrUserId();

        LogContext(String opType, String entity, Long opOrgId) {
            this.opType = opType;
            this.entity = entity;
            this.opOrgId = opOrgId;
            BDCtrlOperateSource sourceType = getLogSourceType();
            // The enum's value, not its name, goes into fsource, and OTHER is used when the caller
            // set no source.
            this.source = (null == sourceType ? BDCtrlOperateSource.OTHER : sourceType).getValue();
            this.opSourceId = getOpSourceId();
            // 来源信息只对本次操作有效
            THREAD_LOCAL.remove();
        }

        void add(Long viewId, Long dataId, Long orgId, boolean success, String message, String description) {
            // Messages are cut to the first 2000 characters, so a 2500-character reason is stored
            // as its first 2000.
            String text = null == message ? null
                    : message.length() > MESSAGE_MAX_LENGTH ? message.substring(0, MESSAGE_MAX_LENGTH) : message;
            // Each row gets a new global id, and the array's order must match the column order in
            // INSERT. Success is stored as "1" or "0".
            rows.add(new Object[]{DB.genGlobalLongId(), opType, entity, viewId, dataId, orgId, opOrgId,
                    success ? "1" : "0", text, description, source, opSourceId, userId, opTime});
        }

        void save() {
            // With no rows, no transaction is opened and nothing is written.
            if (rows.isEmpty()) {
                return;
            }
            // requiresNew gives the log its own transaction, so it commits or rolls back apart
            // from the caller's transaction.
            try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_log")) {
                try {
                    DB.executeBatch(DBRoute.basedata, INSERT, rows);
                } catch (Exception e) {
                    // The failure is rolled back and logged but not rethrown, so the caller's
                    // operation goes on.
                    tx.markRollback();
                    LOGGER.error("保存管控日志失败", e);
                }
            }
        }
    }
}
