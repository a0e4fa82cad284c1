/*
 * Stand-in for the host platform: the base-data control facade. Control settings come from the
 * default control strategy of an entity (bd_bddefctrlstrtgy: control view, plug-in, model status)
 * and the per-org strategies (bd_bdctrlstrtgy). What an org may use is answered by the module's
 * own BaseDataCommonService on the bitmap model, and here from the use tables on the old model:
 * <table>_U (data id, use org), <table>UseReg (assignments) and <table>Exc. The module's services
 * are reached by name, the way the platform's dispatch reaches them: BaseDataCommonService for
 * filters, queries and control-unit changes, BaseDataAssignService for assignments on the bitmap
 * model, IndividualizeService for individualize and BaseDataCustomService for the copies it saves
 * on the bitmap model.
 */
package kd.bos.servicehelper.basedata;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(BaseDataServiceHelper.class);

    private static final String DEF_STRATEGY = "bd_bddefctrlstrtgy";
    private static final String ORG_STRATEGY = "bd_bdctrlstrtgy";
    private static final String COMMON_SERVICE = "kd.bos.bd.service.BaseDataCommonService";
    private static final String ASSIGN_SERVICE = "kd.bos.bd.service.BaseDataAssignService";
    private static final String INDIVIDUALIZE_SERVICE = "kd.bos.bd.service.IndividualizeService";
    private static final String CUSTOM_SERVICE = "kd.bos.bd.service.BaseDataCustomService";

    private BaseDataServiceHelper() {
    }

    // ---- control settings ----

    private static DynamicObject getDefaultStrategy(String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(DEF_STRATEGY, "ctrlview, ctrlstrategy, plugin",
                new QFilter[]{new QFilter("basedataid", "=", entity)});
    }

    /** The control view of the entity's default strategy, or null when the entity is not controlled. */
    public static DynamicObject getCtrlview(String entity) {
        DynamicObject strategy = getDefaultStrategy(entity);
        return null == strategy ? null : strategy.getDynamicObject("ctrlview");
    }

    /** The id of the control view, or null when the entity is not controlled. */
    public static Long getCtrlStgyViewSchema(String entity) {
        DynamicObject view = getCtrlview(entity);
        return null == view ? null : (Long) view.getPkValue();
    }

    /** Null when the entity has no control setting; otherwise whether it has a control view. */
    public static Boolean checkBaseDataCtrl(String entity) {
        DynamicObject strategy = getDefaultStrategy(entity);
        return null == strategy ? null : strategy.getDynamicObject("ctrlview") != null;
    }

    /**
     * The control strategy that records created by each org get (create org id as text to
     * strategy): the org's entry in the entity's control strategies when it has one, else the
     * entity's default.
     */
    public static Map<String, String> getBdCtrlStrgyBatch(String entity, List<Long> createOrgIds) {
        Map<String, String> result = new HashMap<>(createOrgIds.size());
        DynamicObject def = getDefaultStrategy(entity);
        String defStrategy = null == def ? null : def.getString("ctrlstrategy");
        QFilter[] filters = {new QFilter("basedataview.basedata", "=", entity),
                new QFilter("entryentity.createorg", "in", createOrgIds)};
        Map<Long, String> orgStrategies = new HashMap<>(createOrgIds.size());
        String fields = "entryentity.createorg, entryentity.ctrlstrategy";
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRATEGY, fields, filters)) {
            orgStrategies.put(row.getLong("entryentity.createorg"), row.getString("entryentity.ctrlstrategy"));
        }
        for (Long orgId : createOrgIds) {
            String strategy = orgStrategies.getOrDefault(orgId, defStrategy);
            if (null != strategy) {
                result.put(orgId.toString(), strategy);
            }
        }
        return result;
    }

    /** The orgs that may create the entity's records: the enabled control units of its view. */
    public static List<Long> getCreateOrgList(String entity, String appId) {
        DynamicObject view = getCtrlview(entity);
        if (null == view) {
            return new ArrayList<>(0);
        }
        QFilter[] filters = {new QFilter("view.id", "=", view.getPkValue()), new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("org.enable", "=", Boolean.TRUE)};
        List<Long> orgIds = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org.id", filters)) {
            orgIds.add(row.getLong("org.id"));
        }
        return orgIds;
    }

    /** The entity's control plug-in named in its default strategy, or null. */
    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entity) {
        DynamicObject strategy = getDefaultStrategy(entity);
        String plugin = null == strategy ? null : strategy.getString("plugin");
        if (null == plugin || plugin.trim().isEmpty()) {
            return null;
        }
        try {
            return (IBaseDataCtrlPlugin) Class.forName(plugin.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            LOGGER.error("control plug-in " + plugin + " cannot be created", e);
            return null;
        }
    }

    // ---- master id ----

    public static String getMasterIdPropName(String entity) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        return null != dt && null != dt.getProperties().get("masterid") ? "masterid" : "id";
    }

    public static String getMasterIdFieldName(String entity) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = dt.getProperties().get(getMasterIdPropName(entity));
        return property.getAlias();
    }

    /**
     * Whether the entity's records cannot be individualized: it has no master id of its own, or
     * its master id points to another entity (master id type 2), so no record is a copy.
     */
    public static Boolean isNoneCustomEntity(String entity) {
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (!(dt instanceof BasedataEntityType) || null == dt.getProperties().get("masterid")) {
            return Boolean.TRUE;
        }
        return 2 == ((BasedataEntityType) dt).getMasteridType();
    }

    // ---- what an org may use ----

    private static boolean isNewModel(String entity) {
        return (Boolean) invokeStatic(COMMON_SERVICE, "isNewModel", new Class<?>[]{String.class}, entity);
    }

    /**
     * The records the org may use: on the bitmap model BaseDataCommonService's filter; on the old
     * model the org's use rows plus globally shared records that the org created or that are
     * audited. Null for an entity without control.
     */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        if (null == getCtrlview(entity)) {
            return null;
        }
        if (isNewModel(entity)) {
            return (QFilter) invoke(newInstance(COMMON_SERVICE), "getBaseDataFilter",
                    new Class<?>[]{String.class, Long.class}, entity, orgId);
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        List<Long> dataIds = DB.query(DBRoute.of(dt.getDBRouteKey()),
                "select fdataid from " + dt.getAlias() + "_U where fuseorgid = ?", new Object[]{orgId}, rs -> {
                    List<Long> ids = new ArrayList<>(16);
                    while (rs.next()) {
                        ids.add(rs.getLong("fdataid"));
                    }
                    return ids;
                });
        QFilter globalShare = new QFilter("ctrlstrategy", "=", "5");
        String billStatus = dt instanceof BillEntityType ? ((BillEntityType) dt).getBillStatus() : null;
        if (null != billStatus && !billStatus.isEmpty() && !dt.getProperty(billStatus).isDbIgnore()) {
            globalShare.and(new QFilter("createorg", "=", orgId).or(new QFilter(billStatus, "=", "C")));
        }
        return new QFilter("id", "in", dataIds).or(globalShare);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        if (null != getCtrlview(entity) && isNewModel(entity)) {
            return (DynamicObjectCollection) invoke(newInstance(COMMON_SERVICE), "queryBaseData",
                    new Class<?>[]{String.class, Long.class, QFilter.class, String.class}, entity, orgId, filter, selectFields);
        }
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter, getBaseDataFilter(entity, orgId)});
    }

    @SuppressWarnings("unchecked")
    public static Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        if (null != getCtrlview(entity) && isNewModel(entity)) {
            return (Map<Object, DynamicObject>) invoke(newInstance(COMMON_SERVICE), "queryBaseDataFromCache",
                    new Class<?>[]{String.class, Long.class, QFilter.class, String.class}, entity, orgId, filter, selectFields);
        }
        return BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[]{filter, getBaseDataFilter(entity, orgId)});
    }

    // ---- old-model use rows ----

    /**
     * Assigns records to orgs on the old model: a use row and an assignment row per record and
     * org that does not have one yet. Records that do not exist fail for every org.
     */
    public static Map<Long, Map<Long, String>> batchAssignWithDetail(String entity, Long assignOrgId, List<Long> dataIds,
                                                                   List<Long> orgIds) {
        Map<Long, Map<Long, String>> failed = new HashMap<>(0);
        if (dataIds.isEmpty() || orgIds.isEmpty()) {
            return failed;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String table = dt.getAlias();
        Map<Long, Object[]> records = new HashMap<>(dataIds.size());
        SqlBuilder select = new SqlBuilder().append("select fid, fcreateorgid, fctrlstrategy from " + table + " where ")
                .appendIn("fid", dataIds.toArray());
        DB.query(route, select, rs -> {
            while (rs.next()) {
                records.put(rs.getLong("fid"), new Object[]{rs.getLong("fcreateorgid"), rs.getString("fctrlstrategy")});
            }
            return null;
        });
        Set<String> used = existingPairs(route, table + "_U", dataIds, orgIds);
        List<Object[]> useRows = new ArrayList<>(16);
        List<Object[]> regRows = new ArrayList<>(16);
        for (Long dataId : dataIds) {
            Object[] record = records.get(dataId);
            for (Long orgId : orgIds) {
                if (null == record) {
                    failed.computeIfAbsent(dataId, k -> new HashMap<>(4)).put(orgId, "data not found: " + dataId);
                } else if (used.add(dataId + "_" + orgId)) {
                    useRows.add(new Object[]{dataId, orgId});
                    regRows.add(new Object[]{orgId, dataId, record[0], record[0], record[1], "1", assignOrgId});
                }
            }
        }
        try (TXHandle tx = TX.required("bos_bd_assign_old_model")) {
            if (!useRows.isEmpty()) {
                DB.executeBatch(route, "insert into " + table + "_U (fdataid, fuseorgid) values (?, ?)", useRows);
                DB.executeBatch(route, "insert into " + table + "UseReg (fuseorgid, fdataid, fcreateorgid, fadminorgid, "
                        + "fctrlstrategy, fisassign, fassignorgid) values (?, ?, ?, ?, ?, ?, ?)", regRows);
            }
        }
        return failed;
    }

    private static Set<String> existingPairs(DBRoute route, String useTable, Collection<Long> dataIds, Collection<Long> orgIds) {
        SqlBuilder builder = new SqlBuilder().append("select fdataid, fuseorgid from " + useTable + " where ")
                .appendIn("fdataid", dataIds.toArray()).append(" and ").appendIn("fuseorgid", orgIds.toArray());
        return DB.query(route, builder, rs -> {
            Set<String> pairs = new HashSet<>(16);
            while (rs.next()) {
                pairs.add(rs.getLong("fdataid") + "_" + rs.getLong("fuseorgid"));
            }
            return pairs;
        });
    }

    /**
     * The orgs each record has been assigned to: the assignment rows on the old model; on the
     * bitmap model the orgs of the view whose usage bitmap holds the record, other than its
     * creating org.
     */
    @SuppressWarnings("unchecked")
    public static AssignQueryResponse assignQueryByData(List<Long> dataIds, String entity, Long useOrgId, String appId) {
        Map<Long, List<Long>> data = new HashMap<>(16);
        if (dataIds.isEmpty()) {
            return new AssignQueryResponse(true, "", data);
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        if (!isNewModel(entity)) {
            SqlBuilder builder = new SqlBuilder().append("select fdataid, fuseorgid from " + dt.getAlias() + "UseReg where ")
                    .appendIn("fdataid", dataIds.toArray()).append(" and fisassign = '1'");
            DB.query(route, builder, rs -> {
                while (rs.next()) {
                    data.computeIfAbsent(rs.getLong("fdataid"), k -> new ArrayList<>(4)).add(rs.getLong("fuseorgid"));
                }
                return null;
            });
            return new AssignQueryResponse(true, "", data);
        }
        DynamicObject view = getCtrlview(entity);
        List<Long> orgIds = new ArrayList<>(16);
        QFilter[] viewFilter = {new QFilter("view.id", "=", view.getPkValue())};
        QueryServiceHelper.query("bos_org_structure", "org.id", viewFilter).forEach(r -> orgIds.add(r.getLong("org.id")));
        Map<Long, Long> creators = new HashMap<>(dataIds.size());
        QueryServiceHelper.query(entity, "id, createorg", new QFilter[]{new QFilter("id", "in", dataIds)})
                .forEach(r -> creators.put(r.getLong("id"), r.getLong("createorg")));
        Object service = newInstance(ASSIGN_SERVICE, new Class<?>[]{String.class}, entity);
        Map<Long, Set<Long>> info = (Map<Long, Set<Long>>) invoke(service, "getDataAssignInfo",
                new Class<?>[]{Set.class, Collection.class}, new HashSet<>(dataIds), orgIds);
        info.forEach((dataId, orgs) -> {
            List<Long> assigned = new ArrayList<>(orgs);
            assigned.remove(creators.get(dataId));
            if (!assigned.isEmpty()) {
                data.put(dataId, assigned);
            }
        });
        return new AssignQueryResponse(true, "", data);
    }

    /**
     * After a change of control strategy on the old model (use rows already removed): the
     * records get the use rows their new strategy gives.
     */
    public static void baseDataCtrlChangeHandler(List<DynamicObject> data) {
        writeUseRows(data);
    }

    /** After a transfer of the management right on the old model: the new creating org's use rows. */
    public static void baseDataOrgChangeHandler(DynamicObject data) {
        writeUseRows(Collections.singletonList(data));
    }

    /**
     * Use rows by strategy: none for global share (5), the creating org and every control unit
     * below it for org share (6), the creating org for the others. Rows already there are kept.
     */
    private static void writeUseRows(List<DynamicObject> data) {
        if (data.isEmpty()) {
            return;
        }
        String entity = data.get(0).getDataEntityType().getName();
        DynamicObject view = getCtrlview(entity);
        Map<Long, Set<Long>> wanted = new HashMap<>(data.size());
        for (DynamicObject record : data) {
            String strategy = record.getString("ctrlstrategy");
            Long createOrgId = orgId(record.get("createorg"));
            if ("5".equals(strategy) || null == createOrgId) {
                continue;
            }
            Set<Long> orgIds = wanted.computeIfAbsent((Long) record.getPkValue(), k -> new HashSet<>(4));
            orgIds.add(createOrgId);
            if ("6".equals(strategy) && null != view) {
                orgIds.addAll(subordinateCtrlUnits((Long) view.getPkValue(), createOrgId));
            }
        }
        insertUseRows(entity, wanted);
    }

    private static Long orgId(Object value) {
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value instanceof Long ? (Long) value : null;
    }

    private static List<Long> subordinateCtrlUnits(Long viewId, Long orgId) {
        List<Long> subs = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(orgId), false, true);
        if (subs.isEmpty()) {
            return subs;
        }
        QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("org.id", "in", subs),
                new QFilter("isctrlunit", "=", Boolean.TRUE)};
        List<Long> units = new ArrayList<>(subs.size());
        QueryServiceHelper.query("bos_org_structure", "org.id", filters).forEach(r -> units.add(r.getLong("org.id")));
        return units;
    }

    /** Inserts the use rows (data id to orgs) that do not exist yet. */
    private static void insertUseRows(String entity, Map<Long, Set<Long>> wanted) {
        if (wanted.isEmpty()) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        Set<Long> orgIds = new HashSet<>(16);
        wanted.values().forEach(orgIds::addAll);
        Set<String> used = existingPairs(route, dt.getAlias() + "_U", wanted.keySet(), orgIds);
        List<Object[]> rows = new ArrayList<>(16);
        wanted.forEach((dataId, orgs) -> orgs.forEach(orgId -> {
            if (used.add(dataId + "_" + orgId)) {
                rows.add(new Object[]{dataId, orgId});
            }
        }));
        if (!rows.isEmpty()) {
            DB.executeBatch(route, "insert into " + dt.getAlias() + "_U (fdataid, fuseorgid) values (?, ?)", rows);
        }
    }

    /**
     * Gives each org the org-share (6) records created by itself, and the audited ones of its
     * superiors in the control view: use rows on the old model; bits on the bitmap model for tree
     * entities, whose shared records live in the bitmaps (other entities see them through the
     * filter).
     */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
        DynamicObject view = getCtrlview(entity);
        if (null == view || orgIds.isEmpty()) {
            return;
        }
        boolean newModel = isNewModel(entity);
        if (newModel && !(Boolean) invokeStatic(COMMON_SERVICE, "isTreeType", new Class<?>[]{String.class}, entity)) {
            return;
        }
        Map<Long, List<Object[]>> shared = new HashMap<>(16);
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", "6")};
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, bitindex, createorg, status", filters)) {
            shared.computeIfAbsent(row.getLong("createorg"), k -> new ArrayList<>(8))
                    .add(new Object[]{row.getLong("id"), row.getInt("bitindex"), "C".equals(row.getString("status"))});
        }
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), orgIds);
        Map<Long, Set<Long>> useRows = new HashMap<>(16);
        Map<Long, List<Integer>> bits = new HashMap<>(16);
        for (Long orgId : orgIds) {
            Set<Long> chain = new HashSet<>(superiors.getOrDefault(orgId, Collections.emptyList()));
            chain.add(orgId);
            for (Long creator : chain) {
                for (Object[] record : shared.getOrDefault(creator, Collections.emptyList())) {
                    if (!creator.equals(orgId) && !(Boolean) record[2]) {
                        continue;
                    }
                    useRows.computeIfAbsent((Long) record[0], k -> new HashSet<>(4)).add(orgId);
                    bits.computeIfAbsent(orgId, k -> new ArrayList<>(8)).add((Integer) record[1]);
                }
            }
        }
        if (newModel) {
            if (!bits.isEmpty()) {
                invoke(newInstance(COMMON_SERVICE), "saveOrUpdateRelBit", new Class<?>[]{Map.class, String.class}, bits, entity);
            }
        } else {
            insertUseRows(entity, useRows);
        }
    }

    /**
     * Orgs that became control units in a view: every controlled entity of the view hands them to
     * BaseDataCommonService on the bitmap model; on the old model the use rows of the orgs among
     * them that are not control units are removed, except those of org-share records.
     */
    public static void afterSetCtrlUintHandle(String viewId, List<String> orgIds) {
        QFilter[] filters = {new QFilter("ctrlview.id", "=", Long.valueOf(viewId))};
        for (DynamicObject strategy : QueryServiceHelper.query(DEF_STRATEGY, "basedataid", filters)) {
            String entity = strategy.getString("basedataid");
            if (isNewModel(entity)) {
                invoke(newInstance(COMMON_SERVICE), "afterSetCtrlUintHandle", new Class<?>[]{String.class, List.class},
                        entity, orgIds);
                continue;
            }
            List<Long> ids = new ArrayList<>(orgIds.size());
            orgIds.forEach(id -> ids.add(Long.valueOf(id)));
            QFilter[] orgFilters = {new QFilter("view.id", "=", Long.valueOf(viewId)), new QFilter("isctrlunit", "=", Boolean.FALSE),
                    new QFilter("org.id", "in", ids)};
            List<Object> unCuOrgIds = new ArrayList<>(ids.size());
            QueryServiceHelper.query("bos_org_structure", "org.id", orgFilters).forEach(r -> unCuOrgIds.add(r.getLong("org.id")));
            if (unCuOrgIds.isEmpty()) {
                continue;
            }
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            SqlBuilder builder = new SqlBuilder().append("delete from " + dt.getAlias() + "_U where ")
                    .appendIn("fuseorgid", unCuOrgIds)
                    .append(" and fdataid in (select fid from " + dt.getAlias() + " where fctrlstrategy <> '6')");
            DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        }
    }

    // ---- saving and caches ----

    /**
     * Saves the copies individualized for an org and points the org's use at them, a pair
     * {original, copy} per transaction: on the bitmap model through the module's
     * BaseDataCustomService (the copy's bit takes the original's place in the org's bitmap); on
     * the old model the org's use row moves from the original to the copy, and UseReg and Exc
     * record the copy. A pair that fails is reported under the original's id and does not stop
     * the others.
     */
    public static Map<Long, String> batchHandleModify(String entity, Long useOrgId, List<DynamicObject[]> dataList) {
        Map<Long, String> errors = new HashMap<>(0);
        boolean newModel = isNewModel(entity);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        for (DynamicObject[] pair : dataList) {
            Long dataId = (Long) pair[0].getPkValue();
            try (TXHandle tx = TX.requiresNew("bos_bd_individualize_modify")) {
                try {
                    if (newModel) {
                        invoke(newInstance(CUSTOM_SERVICE, new Class<?>[]{String.class}, entity), "saveCustomData",
                                new Class<?>[]{Long.class, List.class}, useOrgId, Collections.singletonList(pair));
                    } else {
                        SaveServiceHelper.save(new DynamicObject[]{pair[1]});
                        Object copyId = pair[1].getPkValue();
                        Object createOrgId = pair[0].getDynamicObject("createorg").getPkValue();
                        DB.execute(route, "delete from " + dt.getAlias() + "_U where fuseorgid = ? and fdataid = ?",
                                new Object[]{useOrgId, dataId});
                        DB.execute(route, "insert into " + dt.getAlias() + "_U (fuseorgid, fdataid) values (?, ?)",
                                new Object[]{useOrgId, copyId});
                        DB.execute(route, "insert into " + dt.getAlias() + "UseReg (fuseorgid, fdataid, fcreateorgid,"
                                + " fadminorgid, fctrlstrategy, fisassign, fassignorgid) values (?, ?, ?, ?, '2', '0', 0)",
                                new Object[]{useOrgId, copyId, useOrgId, useOrgId});
                        DB.execute(route, "insert into " + dt.getAlias() + "Exc (fuseorgid, fdataid, fcreateorgid, fnewdataid)"
                                + " values (?, ?, ?, ?)", new Object[]{useOrgId, dataId, createOrgId, copyId});
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    LOGGER.error("individualize save failed", e);
                    errors.put(dataId, String.valueOf(e.getMessage()));
                }
            }
        }
        return errors;
    }

    /** Drops the cached records of the entity the given records belong to. */
    public static void clearCache(DynamicObject[] data) {
        if (null != data && data.length > 0) {
            new DataEntityCacheManager(data[0].getDataEntityType()).removeByDt();
        }
    }

    /** Individualizes records for an org through the module's IndividualizeService. */
    public static BaseDataResponse individualize(String entity, Long useOrgId, String appId, Set<Long> dataIds) {
        Object service = newInstance(INDIVIDUALIZE_SERVICE, new Class<?>[]{String.class}, entity);
        return (BaseDataResponse) invoke(service, "individualize", new Class<?>[]{Long.class, String.class, Set.class},
                useOrgId, appId, dataIds);
    }

    // ---- reaching the module's services by name ----

    private static Object newInstance(String className) {
        return newInstance(className, new Class<?>[0]);
    }

    private static Object newInstance(String className, Class<?>[] types, Object... args) {
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invokeStatic(String className, String method, Class<?>[] types, Object... args) {
        try {
            return invoke(Class.forName(className), null, method, types, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Object target, String method, Class<?>[] types, Object... args) {
        return invoke(target.getClass(), target, method, types, args);
    }

    private static Object invoke(Class<?> type, Object target, String method, Class<?>[] types, Object... args) {
        try {
            return type.getMethod(method, types).invoke(target, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new IllegalStateException(cause);
    }
}
