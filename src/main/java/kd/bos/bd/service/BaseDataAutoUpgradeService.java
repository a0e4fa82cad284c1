/*
 * Upgrades a base-data entity from the use-range model (_U rows) to the bitmap model the first
 * time it is loaded on a new tenant, and provides the table and field steps that the scheduled
 * upgrade shares. generateIndexAndFillBit checks that the entity can run on the bitmap model,
 * creates the _bit table and the index columns, numbers every record that has no bit index yet
 * (originals first, each its own source; then individualized copies, whose source is their
 * original), builds each org's usage bitmap from the use rows (control units) or from the records
 * it created (other orgs), and marks the strategy upgraded with the highest index handed out.
 * An entity that cannot be upgraded only gets its check status set, so it is not tried again.
 */
package kd.bos.bd.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.AbstractBaseDataUseRelEngine;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料模型自动升级
 */
@SdkInternal
public class BaseDataAutoUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataAutoUpgradeService.class);

    /**
     * 新模型必需的属性
     */
    private static final String[] NEW_MODEL_PROPS = {"bitindex", "srcindex", "sourcedata", "ctrlstrategy", "createorg"};

    /**
     * 新模型字段：字段名 - 字段类型
     */
    private static final String[][] NEW_MODEL_FIELDS = {{"FBITINDEX", "INT"}, {"FSOURCEBITINDEX", "INT"},
            {"FSOURCEDATAID", "BIGINT"}};

    /**
     * 是否可以升级为新模型：受控的基础资料，带有新模型字段，且数据表未分片
     */
    public static boolean isAbleUpgradeModel(String entity) {
        // Only base-data types that have a control view go on; any other type, or a base-data type
        // whose getCtrlview lookup is null, returns false before any property is looked at.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (!(dt instanceof BasedataEntityType) || null == BaseDataServiceHelper.getCtrlview(entity)) {
            return false;
        }
        // All five properties must be declared on the type; the first one missing returns false.
        for (String prop : NEW_MODEL_PROPS) {
            if (null == dt.getProperties().get(prop)) {
                return false;
            }
        }
        // The last test is on the physical table named by the alias: a sharded table returns false
        // even when every property is present.
        return !DB.isSharded(dt.getAlias());
    }

    /**
     * 创建位图表
     */
    public void createBitMapTable(String table, DBRoute route) {
        String bitTable = table + "_bit";
        // The table keeps one row per org (FORGID is the key) with that org's serialised bitmap in
        // FDATA. It is created only when absent, so a second call on an upgraded table does
        // nothing.
        if (!DB.exitsTable(route, bitTable)) {
            ddl(route, String.format("CREATE TABLE %s (FORGID BIGINT NOT NULL, FDATA BLOB NOT NULL, "
                    + "CONSTRAINT PK_%s PRIMARY KEY (FORGID))", bitTable, bitTable));
        }
    }

    /**
     * 检查并补充新模型字段
     */
    public void checkAndAddField(DBRoute route, String table) {
        Set<String> columns = getColumns(route, table);
        for (String[] field : NEW_MODEL_FIELDS) {
            // getColumns upper-cases every name, so the upper-case names here match whatever case
            // the database reports.
            if (!columns.contains(field[0])) {
                // DEFAULT 0 gives every existing row 0. generateBitIndex reads 0 as "no index
                // yet", so all old rows are numbered on the first upgrade.
                ddl(route, String.format("ALTER TABLE %s ADD %s %s DEFAULT 0 NOT NULL", table, field[0], field[1]));
            }
        }
    }

    /**
     * 表结构变更在独立事务中执行，不提交调用方的事务
     */
    public static void ddl(DBRoute route, String sql) {
        // The statement runs in a transaction of its own, which the try block closes; the caller's
        // transaction is not used for it.
        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_ddl")) {
            DB.execute(route, sql);
        }
    }

    /**
     * 数据表的字段名（大写）
     */
    public static Set<String> getColumns(DBRoute route, String table) {
        // The condition 1 = 0 returns no rows, so only the result metadata is read, and the column
        // list comes without a table scan.
        return DB.query(route, "select * from " + table + " where 1 = 0", rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            Set<String> columns = new HashSet<>(meta.getColumnCount());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i).toUpperCase());
            }
            return columns;
        });
    }

    /**
     * 更新检查状态为已检查，之后不再自动升级
     */
    public void updateCheckStatus(String entity) {
        // fcheckstatus '1' marks the entity as checked. The cached strategy data is dropped right
        // after, so the next read sees the new status.
        DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fcheckstatus = '1', fmodifytime = ? where fbasedataid = ?;",
                new Object[]{new Date(), entity});
        removeStrategyCache();
    }

    /**
     * 生成数据标识并填充组织使用位图，完成后为新模型
     *
     * @return true 已升级为新模型
     */
    public boolean generateIndexAndFillBit(String entity) {
        // An entity that fails the check only gets its check status set; no table or column is
        // created.
        if (!isAbleUpgradeModel(entity)) {
            updateCheckStatus(entity);
            return false;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String table = dt.getAlias();
        // One reentrant lock per entity keeps concurrent upgrades of the same entity apart. It is
        // held through the schema steps and the transaction, and released in finally.
        DLock lock = DLock.createReentrant(String.format("bos_bd_ctrl_auto_upgrade_%s", entity));
        lock.lock();
        try {
            // 表结构变更先于升级事务执行
            createBitMapTable(table, route);
            checkAndAddField(route, table);
            try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_auto_upgrade")) {
                try {
                    // This is checked again inside the lock and the transaction. A run that waited
                    // while another one finished sees status '2' and returns true without
                    // renumbering or rebuilding.
                    if (isUpgraded(entity)) {
                        return true;
                    }
                    String midField = BaseDataServiceHelper.getMasterIdFieldName(entity);
                    int maxIndex = generateBitIndex(route, table, midField);
                    // fillBit must follow generateBitIndex because it reads the fbitindex values
                    // just written. The status update comes last and stores the highest index
                    // handed out as fmaxbitindex.
                    fillBit(entity, route, table);
                    DB.execute(DBRoute.base, "update T_BD_DefaultCtrlStrategy set fupgradestatus = '2', fmaxbitindex = ?, "
                            + "fmodifytime = ? where fbasedataid = ?;", new Object[]{maxIndex, new Date(), entity});
                } catch (Exception e) {
                    // Rollback undoes the numbering, the rebuilt _bit rows and the status update
                    // together. The table and columns made before the transaction remain.
                    tx.markRollback();
                    LOGGER.error("基础资料模型自动升级失败：" + entity, e);
                    String msg = ResManager.loadKDString("基础资料模型升级失败，请联系管理员。", "BaseDataAutoUpgradeService_0", "bos-bd-business");
                    throw new KDBizException(e, new ErrorCode("", msg));
                }
            }
            // Caches are cleared only after the transaction has closed without error, so readers
            // reload the new bitmaps and the upgraded strategy.
            AbstractBaseDataUseRelEngine.removeAllRelBitCache(entity);
            removeStrategyCache();
            return true;
        } finally {
            lock.unlock();
        }
    }

    private boolean isUpgraded(String entity) {
        // Returns true only when the strategy row exists and its status is '2'; an entity with no
        // row counts as not upgraded.
        return DB.query(DBRoute.base, "select fupgradestatus from T_BD_DefaultCtrlStrategy where fbasedataid = ?",
                new Object[]{entity}, rs -> rs.next() && "2".equals(rs.getString("fupgradestatus")));
    }

    /**
     * 为尚无标识的数据生成标识：先原始数据（源为自身），再个性化数据（源为原始数据）
     *
     * @return 最大标识
     */
    private int generateBitIndex(DBRoute route, String table, String midField) {
        // Numbering continues after the highest index already present. On an empty table the max
        // is SQL NULL, which getInt reads as 0.
        int index = DB.query(route, "select max(fbitindex) maxindex from " + table, rs -> rs.next() ? rs.getInt("maxindex") : 0);
        List<Long> originals = new ArrayList<>(16);
        Map<Long, Long> copies = new HashMap<>(16);
        String select = String.format("select fid, %s mid from %s where fbitindex = 0 order by fid", midField, table);
        try (DataSet ds = DB.queryDataSet(BaseDataAutoUpgradeService.class.getName(), route, select)) {
            for (Row row : ds) {
                Long id = row.getLong("fid");
                Long mid = row.getLong("mid");
                // A row is an original when its master id is null, 0 or its own id. Any other row
                // is an individualized copy, mapped from its own id to its original's id.
                if (null == mid || 0L == mid || id.equals(mid)) {
                    originals.add(id);
                } else {
                    copies.put(id, mid);
                }
            }
        }
        String update = "update " + table + " set fbitindex = ?, fsourcebitindex = ?, fsourcedataid = ? where fid = ?";
        List<Object[]> params = new ArrayList<>(originals.size());
        for (Long id : originals) {
            index++;
            // An original is its own source. For example, with max 10 and originals 101 and 102,
            // they get bitindex and srcindex 11 and 12, and sourcedata 101 and 102.
            params.add(new Object[]{index, index, id, id});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, update, params);
        }
        if (copies.isEmpty()) {
            return index;
        }
        Map<Long, Integer> sourceIndexes = new HashMap<>(copies.size());
        // Reads every original that already has an index, keyed by id: those numbered in earlier
        // runs and those just written in this transaction.
        String sourceSql = String.format("select fid, fbitindex from %s where fid = %s and fbitindex > 0", table, midField);
        try (DataSet ds = DB.queryDataSet(BaseDataAutoUpgradeService.class.getName(), route, sourceSql)) {
            ds.forEach(row -> sourceIndexes.put(row.getLong("fid"), row.getInteger("fbitindex")));
        }
        params.clear();
        for (Map.Entry<Long, Long> copy : copies.entrySet()) {
            Integer sourceIndex = sourceIndexes.get(copy.getValue());
            // A copy whose original has no index stops the whole upgrade, and the caller rolls
            // back what was written.
            if (null == sourceIndex) {
                throw new KDBizException(ResManager.loadKDString("个性化数据找不到原始数据：%s", "BaseDataAutoUpgradeService_1",
                        "bos-bd-business", copy.getValue()));
            }
            index++;
            // Continuing the example, a copy 201 of original 101 gets the next index 13, srcindex
            // 11 and sourcedata 101. Copies are numbered in HashMap iteration order, not by id.
            params.add(new Object[]{index, sourceIndex, copy.getValue(), copy.getKey()});
        }
        DB.executeBatch(route, update, params);
        return index;
    }

    /**
     * 生成组织使用位图：管控单元取使用范围，非管控单元取其创建的数据；全局共享不入位图，非树形的组织间共享亦不入
     */
    private void fillBit(String entity, DBRoute route, String table) {
        String bitTable = table + "_bit";
        // The _bit table is emptied first, so every bitmap is rebuilt from the current rows and
        // not merged with old ones.
        DB.execute(route, "delete from " + bitTable);
        Long viewId = (Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue();
        QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", Boolean.FALSE)};
        Set<Long> unCuOrgIds = new HashSet<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bos_org_structure", "org.id", filters)) {
            unCuOrgIds.add(org.getLong("org.id"));
        }
        // Records with strategy '5' never enter a bitmap; for entities that are not tree-typed,
        // strategy '6' is left out too.
        String strategy = BaseDataCommonService.isTreeType(entity) ? "t.fctrlstrategy <> '5'" : "t.fctrlstrategy not in ('5', '6')";
        Map<Long, RoaringBitmap> bits = new HashMap<>(16);
        String useSql = String.format("select u.fuseorgid orgid, t.fbitindex from %s t join %s_U u on t.fid = u.fdataid where %s",
                table, table, strategy);
        String createSql = String.format("select t.fcreateorgid orgid, t.fbitindex from %s t where %s", table, strategy);
        try (DataSet ds = DB.queryDataSet(BaseDataAutoUpgradeService.class.getName(), route, useSql)) {
            for (Row row : ds) {
                Long orgId = row.getLong("orgid");
                // Use rows count only for control units; the use rows of a non-control unit are
                // ignored here.
                if (!unCuOrgIds.contains(orgId)) {
                    bits.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(row.getInteger("fbitindex"));
                }
            }
        }
        try (DataSet ds = DB.queryDataSet(BaseDataAutoUpgradeService.class.getName(), route, createSql)) {
            for (Row row : ds) {
                Long orgId = row.getLong("orgid");
                // A non-control unit's bitmap holds only the records it created; records created
                // by control units are not added from this query.
                if (unCuOrgIds.contains(orgId)) {
                    bits.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(row.getInteger("fbitindex"));
                }
            }
        }
        List<Object[]> params = new ArrayList<>(bits.size());
        for (Map.Entry<Long, RoaringBitmap> entry : bits.entrySet()) {
            // runOptimize converts long runs of set bits to run containers before the bitmap is
            // serialised into FDATA.
            entry.getValue().runOptimize();
            params.add(new Object[]{entry.getKey(), KryoSerializerUtils.serRoaringBitmap(entry.getValue())});
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, "insert into " + bitTable + " (FORGID, FDATA) values (?, ?)", params);
        }
    }

    private void removeStrategyCache() {
        // Clears the entity cache for the bd_bddefctrlstrtgy type.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        new DataEntityCacheManager(dt).removeByDt();
    }
}
