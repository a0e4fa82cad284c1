/*
 * Finds base data entities that have a default control strategy and a control view, and repairs
 * the use range of their rows whose fctrlstrategy is '6' in control-unit orgs that see fewer such
 * rows than their org chain created. Each entity that is finished, or that has no such rows, is
 * written once to t_bd_refreshbasedatarecord so that later runs skip it. execute collects entities
 * and their view id and number, drops recorded entities, and records the ones without '6' rows.
 * handleNeedRefreshBaseData then works through the rest, bounded by a count and a daily deadline,
 * and calls the platform refresh in batches.
 */
package kd.bos.bd.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 刷新控制策略为共享的基础资料的使用范围，已处理的基础资料记录到t_bd_refreshbasedatarecord。
 */
public class BDRefreshBaseDataUseRangeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BDRefreshBaseDataUseRangeTask.class);

    private static final String BASEDATAID = "basedataid";

    /**
     * 基础资料修正范围任务接收传参excutecount 执行条数的键名
     */
    private static final String PARAM_EXCUTECOUNT = "excutecount";
    /**
     * 基础资料修正范围任务默认执行条数
     */
    private static final int DEFAULT_EXCUTECOUNT = 300;

    /**
     * 基础资料修正范围任务接收传参endtime 执行截止时间的键名
     */
    private static final String PARAM_EXCUTE_ENDTIME = "endtime";
    /**
     * 基础资料修正范围任务默认执行截止时间（小时）
     */
    private static final int DEFAULT_EXCUTE_ENDTIME = 7;
    /**
     * 基础资料使用范围后缀标识
     */
    private static final String BASEDATAUSERANGESUFFIX = "_U";

    /**
     * Entity and field names for the default control strategy query and for the org structure
     * filter in getCusOrgIds.
     */
    private static final String BD_BDDEFCTRLSTRTGY = "bd_bddefctrlstrtgy";
    private static final String CTRLVIEW = "ctrlview";
    private static final String NUMBER = "number";
    private static final String CTRLVIEW_ID = "ctrlview.id";
    private static final String CTRLVIEW_NUMBER = "ctrlview.number";
    private static final String ORG_ID = "org.id";
    private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";

    /**
     * Runs once per schedule trigger. Every exception is caught and logged here, so a failure ends
     * this run without throwing to the scheduler; entities not yet recorded are tried again next
     * time.
     */
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("开始执行刷新基础资料使用范围任务...");
        try {
            //获取基础资料默认控制策略的控制视图
            String selectProperties = BASEDATAID + ".id,"
                    + CTRLVIEW_ID + ","
                    + CTRLVIEW_NUMBER;
            // A null filter reads every default control strategy row, one per base data entity.
            DynamicObjectCollection defaultCtrlStrategys =
                    QueryServiceHelper.query(BD_BDDEFCTRLSTRTGY, selectProperties, null);
            if (defaultCtrlStrategys.isEmpty()) {
                return;
            }
            List<String> entityIds = new ArrayList<>(defaultCtrlStrategys.size());
            Map<String, Long> entityIdToViewId = new HashMap<>(defaultCtrlStrategys.size());
            Map<String, String> entityIdToViewNumber = new HashMap<>(defaultCtrlStrategys.size());
            for (DynamicObject defaultCtrlStrategy : defaultCtrlStrategys) {
                String entityId = defaultCtrlStrategy.getString(BASEDATAID + ".id");
                long viewId = defaultCtrlStrategy.getLong(CTRLVIEW_ID);
                // Rows with no entity id or a zero view id are skipped, so entityIds,
                // entityIdToViewId and entityIdToViewNumber always hold the same keys.
                if (StringUtils.isBlank(entityId) || 0L == viewId) {
                    continue;
                }
                entityIds.add(entityId);
                entityIdToViewId.put(entityId, viewId);
                entityIdToViewNumber.put(entityId, defaultCtrlStrategy.getString(CTRLVIEW_NUMBER));
            }
            // 去除已经刷新过的
            entityIds = getAllUnRefreshEntity(entityIds);
            // getAllUnRefreshEntity removes recorded entities from the list in place; when every
            // entity is already recorded the run ends.
            if (CollectionUtils.isEmpty(entityIds)) {
                return;
            }

            List<String> unnecessaryToRefresh = new ArrayList<>(entityIds.size());
            Iterator<String> iterator = entityIds.iterator();
            while (iterator.hasNext()) {
                String entityId = iterator.next();
                // If this probe throws, the entity is skipped for this run and not recorded.
                boolean isHasCushareData;
                try {
                    isHasCushareData = isHasCushareData(entityId);
                } catch (RuntimeException e) {
                    iterator.remove();
                    continue;
                }
                if (!isHasCushareData) {
                    //不包含共享的数据则不用处理
                    unnecessaryToRefresh.add(entityId);
                    iterator.remove();
                }
            }

            // Entities without any '6' row are recorded now, since no org can lack data for them.
            if (!CollectionUtils.isEmpty(unnecessaryToRefresh)) {
                saveRefreshBaseDataRecord(unnecessaryToRefresh);
            }

            // Only entities that hold '6' rows reach the per-organization comparison and repair.
            if (!CollectionUtils.isEmpty(entityIds)) {
                //处理需要刷新的基础资料
                handleNeedRefreshBaseData(paramMap, entityIds, entityIdToViewId, entityIdToViewNumber);
            }
        } catch (Exception e) {
            logger.error("刷新基础资料使用范围任务异常:", e);
        }
    }

    /**
     * For each entity, in list order: gets the control-unit orgs of its view and their superior
     * chains, counts rows created per org and rows each org can use, then repairs orgs whose use
     * count is short. An entity is recorded only when repairCushare returns true, so entities cut
     * off by the deadline, or with no short org at all, are checked again on the next run.
     */
    private void handleNeedRefreshBaseData(Map<String, Object> paramMap, List<String> entityIds,
                                           Map<String, Long> entityIdToViewId, Map<String, String> entityIdToViewNumber) {
        List<String> handledEntityIds = new ArrayList<>(entityIds.size());
        Object excuteCount = paramMap.get(PARAM_EXCUTECOUNT);
        int excutecount = 0;
        try {
            // An excutecount that does not parse leaves the count at 0, and the loop then
            // processes no entity; a missing value gives 300.
            excutecount = null == excuteCount ? DEFAULT_EXCUTECOUNT : Integer.parseInt(excuteCount.toString());
        } catch (Exception e) {
            logger.error("BDRefreshBaseDataUseRangeTask handleNeedRefreshBaseData param is error", e);
        }
        //遍历entityId，每次最多处理指定条数，到达截止时间后停止
        for (int i = 0; i < excutecount && i < entityIds.size() && !isDeadLine(paramMap); i++) {
            // The loop stops at whichever comes first: excutecount entities, the end of the list,
            // or the deadline from isDeadLine, which is checked before each entity.
            String entityId = entityIds.get(i);
            //获得视图下的控制单元组织
            Long viewId = entityIdToViewId.get(entityId);
            // Control-unit orgs are read afresh for every entity, even when several entities share
            // one view.
            List<Long> cuOrgIds = getCuOrgs(viewId);
            String viewNumber = entityIdToViewNumber.get(entityId);
            //获取组织的所有上级组织
            Map<Long, List<Long>> supOrgIdMap = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, cuOrgIds);
            //上面结果是map，key：组织ID,value:纵向组织链路
            //获取创建组织对应的共享数据
            Map<Long, List<Long>> orgToDataIdsMap = getOrgToDataIdsMap(entityId);
            //获取组织的使用范围数目
            Map<Long, Long> orgToUseRangeMap = getOrgToUseRangeMap(entityId, cuOrgIds);
            //获取数据差的组织
            List<Long> needRefreshOrgIds = getOrgWhichDataIsAbsense(cuOrgIds, supOrgIdMap, orgToDataIdsMap,
                    orgToUseRangeMap);
            // Stays false when no org is short, so such an entity is not recorded.
            boolean refeshed = false;
            //根据数据差进行修复
            if (!CollectionUtils.isEmpty(needRefreshOrgIds)) {
                //调接口刷新使用范围
                refeshed = repairCushare(entityId, needRefreshOrgIds, paramMap);
            }
            if (refeshed) {
                handledEntityIds.add(entityId);
            }
        }

        // All handled entities are written in one batch after the loop, so a failure inside the
        // loop loses the records of this run.
        if (!CollectionUtils.isEmpty(handledEntityIds)) {
            saveRefreshBaseDataRecord(handledEntityIds);
        }
    }

    /**
     * 是否到达截止时间
     */
    private boolean isDeadLine(Map<String, Object> paramMap) {
        // Builds a deadline of today at the given hour, with minutes and seconds zeroed, in the
        // JVM's default time zone. With the default 7, a run at 06:30 continues and a run at 07:05
        // stops at once. An endtime that does not parse falls back to 7.
        Date nowDate = new Date(System.currentTimeMillis());
        Date endTime = (Date) nowDate.clone();
        int endTimeInt = DEFAULT_EXCUTE_ENDTIME;
        try {
            Object excuteEndtime = paramMap.get(PARAM_EXCUTE_ENDTIME);
            endTimeInt = null == excuteEndtime ? DEFAULT_EXCUTE_ENDTIME : Integer.parseInt(excuteEndtime.toString());
        } catch (NumberFormatException e) {
            logger.error("BDRefreshBaseDataUseRangeTask isDeadLine error:", e);
        }

        endTime.setHours(endTimeInt);
        endTime.setMinutes(0);
        // Milliseconds are not reset, so the deadline can lie up to a second past the hour, which
        // does not matter at this scale.
        endTime.setSeconds(0);
        //超过指定时间后，终止执行刷新使用范围的任务
        return nowDate.after(endTime);
    }

    /**
     * 获取数据差了组织
     *
     * @param orgIds          所有使用组织
     * @param supOrgIdMap     使用组织对应的所有上级组织
     * @param orgToDataIdsMap 创建组织对应的共享数据
     * @param orgToUseRangeMap 使用组织对应的数据使用范围
     */
    private List<Long> getOrgWhichDataIsAbsense(List<Long> orgIds, Map<Long, List<Long>> supOrgIdMap,
            Map<Long, List<Long>> orgToDataIdsMap, Map<Long, Long> orgToUseRangeMap) {
        // An org needs a refresh when the '6' rows created by itself and by all its superiors
        // outnumber the rows it can use. Example: superior P created 3 rows and org A created 2,
        // so 5 are expected; if A's use range holds 4, A is returned.
        List<Long> needRefreshOrgIds = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Null means the use range query found no row for this org; this counts as zero.
            Long currentOrgDataNum = orgToUseRangeMap.get(orgId);
            //根据组织找纵向组织链上的数据
            List<Long> supOrgIds = supOrgIdMap.get(orgId);
            // Appends the org itself to the list held in supOrgIdMap, so rows it created count
            // too; the list in the map is changed.
            supOrgIds.add(orgId);
            int supOrgDataNum = 0;
            for (Long supOrgId : supOrgIds) {
                List<Long> tempDataIds = orgToDataIdsMap.get(supOrgId);
                if (CollectionUtils.isEmpty(tempDataIds)) {
                    continue;
                }
                supOrgDataNum += tempDataIds.size();
            }
            // Orgs whose chain created no '6' rows have nothing to repair and are skipped, even
            // with no use range row.
            if (supOrgDataNum == 0) {
                continue;
            }

            // Only a shortfall triggers a repair; an org whose count is equal or greater is left
            // alone.
            if (null == currentOrgDataNum || currentOrgDataNum < supOrgDataNum) {
                needRefreshOrgIds.add(orgId);
            }
        }
        return needRefreshOrgIds;
    }

    /**
     * 获取组织对应的共享基础资料使用范围数目
     */
    private Map<Long, Long> getOrgToUseRangeMap(String entityId, List<Long> cuOrgIds) {
        //新模式的基础资料
        if (BaseDataCommonService.isNewModel(entityId)) {
            // Entities where BaseDataCommonService.isNewModel is true keep use relations as
            // bitmaps instead of a _U table, so they are counted differently.
            return getOrgToUseRangeMapOnNewModel(entityId, cuOrgIds);
        }

        Map<Long, Long> orgToUseRangeMap = new HashMap<>(16);
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
        String baseDataTableName = dt.getAlias(),
                dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        // The use range table name is the entity's table alias plus _U.
        String bsaeDataUseRangeTableName = baseDataTableName + BASEDATAUSERANGESUFFIX;

        SqlBuilder getBaseDataSQL = new SqlBuilder();
        // Counts, for each use org, the rows in the _U table that join to a '6' row of the main
        // table, limited to the given control-unit orgs.
        getBaseDataSQL.append("select u.fuseorgid,count(u.fdataid) as userangenum from ", new Object[0]).append(bsaeDataUseRangeTableName, new Object[0]);
        getBaseDataSQL.append(" u inner join ", new Object[0]).append(baseDataTableName, new Object[0]).append(" t on u.fdataid = t.fid ", new Object[0]);
        getBaseDataSQL.append(" where ", new Object[0]);
        getBaseDataSQL.append(String.format("t.fctrlstrategy = '%s'", "6"), new Object[0]);
        getBaseDataSQL.append(" and ", new Object[0]);
        // An empty cuOrgIds list reaches appendIn as an empty array.
        getBaseDataSQL.appendIn("u.fuseorgid", cuOrgIds.toArray());
        getBaseDataSQL.append(" group by u.fuseorgid", new Object[0]);
        try (DataSet ds = DB.queryDataSet(BDRefreshBaseDataUseRangeTask.class.getName(), dbRoute, getBaseDataSQL)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long useOrgId = row.getLong("fuseorgid");
                Long useRangeNum = row.getLong("userangenum");
                // The group by gives one row per org, so putIfAbsent never meets a key twice.
                orgToUseRangeMap.putIfAbsent(useOrgId, useRangeNum);
            }
        }
        return orgToUseRangeMap;
    }

    /**
     * 新模式的基础资料通过使用关系位图获取使用范围
     */
    private Map<Long, Long> getOrgToUseRangeMapOnNewModel(String entityId, List<Long> cuOrgIds) {
        // Counts each org's usable '6' rows from its bitmap. Bit indexes are mapped to row ids
        // first, and a set bit counts only when its index belongs to a '6' row. Example: bits
        // {4,9,12} where only 4 and 12 are '6' rows gives 2. Any exception yields an empty map,
        // after which every org with chain data counts as short.
        Map<Long, Long> orgToUseRangeMap = null;
        try {
            Map<Long, RoaringBitmap> orgUseRelBitMap =
                    BaseDataUseRelQueryEngine.getOrgUseRelBitMapByOrgIds(cuOrgIds, entityId);
            // The set of all bit indexes used by these orgs; empty means no org uses any row, so
            // an empty map is returned.
            int[] indexs = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(cuOrgIds, entityId);
            if (indexs.length == 0) {
                return new HashMap<>(1);
            }
            // One query resolves every used index at once, instead of one query per org.
            Map<Integer, Long> indexToCuDataIdMap = getIndexToCuDataIdMap(entityId, indexs);
            orgToUseRangeMap = new HashMap<>(orgUseRelBitMap.size());
            Set<Map.Entry<Long, RoaringBitmap>> entrySet = orgUseRelBitMap.entrySet();
            Iterator<Map.Entry<Long, RoaringBitmap>> iterator = entrySet.iterator();
            while(iterator.hasNext()) {
                Map.Entry<Long, RoaringBitmap> entry = iterator.next();
                Long orgId = entry.getKey();
                Long num = 0L;
                RoaringBitmap roaringBitmap = entry.getValue();
                // indexs is reused here to hold this org's own set bits, not the union built
                // above.
                indexs = roaringBitmap.toArray();
                for (int index : indexs) {
                    //只计算共享控制策略的数据
                    if (null != indexToCuDataIdMap.get(index)) {
                        num++;
                    }
                }
                orgToUseRangeMap.put(orgId, num);
            }
        } catch (Exception e) {
            logger.error("getOrgToUseRangeMapOnNewModel error:", e);
            orgToUseRangeMap = new HashMap<>(1);
        }

        return orgToUseRangeMap;
    }

    /**
     * 获取位图index对应的共享数据id
     */
    private Map<Integer, Long> getIndexToCuDataIdMap(String entityId, int[] indexs) {
        // Maps each bit index to its row id, only for the given indexes and only for '6' rows;
        // indexes of other rows stay absent, which is the test used by the caller.
        Map<Integer, Long> indexToCuDataIdMap = new HashMap<>(indexs.length);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        String dbRouteKey = entityType.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);
        String baseDataTableName = entityType.getAlias();

        List<Object> params = new ArrayList<>(indexs.length);
        for (int i = 0; i < indexs.length; i++) {
            params.add(indexs[i]);
        }
        SqlBuilder querySQL = new SqlBuilder();
        querySQL.append("select fid,fbitindex from ", new Object[0]).append(baseDataTableName, new Object[0]).append(" where ", new Object[0]);
        // All indexes go into one IN list, so its length grows with the number of bits used.
        querySQL.appendIn("fbitindex", params).append(String.format(" and fctrlstrategy = '%s'", "6"), new Object[0]);
        try (DataSet ds = DB.queryDataSet(BDRefreshBaseDataUseRangeTask.class.getName(), dbRoute, querySQL)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Integer bitindex = row.getInteger("fbitindex");
                Long id = row.getLong("fid");
                // When several rows share one bit index, the last row read wins.
                indexToCuDataIdMap.put(bitindex, id);
            }
        }
        return indexToCuDataIdMap;
    }

    /**
     * 获取创建组织对应的共享数据id
     */
    private Map<Long, List<Long>> getOrgToDataIdsMap(String entityId) {
        // Groups the ids of every '6' row of the entity by its creating org. This reads the whole
        // table without an org filter, so the map also holds orgs outside the view.
        Map<Long, List<Long>> orgToDataIdsMap = new HashMap<>(16);
        BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
        String baseDataTableName = dt.getAlias(),
                dbRouteKey = dt.getDBRouteKey();
        DBRoute dbRoute = DBRoute.of(dbRouteKey);

        StringBuilder getBaseDataSQL = new StringBuilder();
        // The table alias of the entity's metadata is joined straight into the SQL text.
        getBaseDataSQL.append("select fid,fcreateorgid from ").append(baseDataTableName);
        getBaseDataSQL.append(" where fctrlstrategy = '");
        getBaseDataSQL.append("6").append("'");
        try (DataSet ds = DB.queryDataSet(BDRefreshBaseDataUseRangeTask.class.getName(), dbRoute,
                getBaseDataSQL.toString())) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                Long dataId = row.getLong("fid");
                Long createOrgId = row.getLong("fcreateorgid");
                // computeIfAbsent creates the list the first time an org appears, so each list in
                // the map is never empty.
                orgToDataIdsMap.computeIfAbsent(createOrgId, key -> new ArrayList<>()).add(dataId);
            }
        }
        return orgToDataIdsMap;
    }

    /**
     * 对应的基础资料是否包含共享的数据
     */
    private boolean isHasCushareData(String entityId) {
        // Checks for at least one row with fctrlstrategy '6'; select top 1 stops after the first
        // row, and rs.next tells whether one came back.
        boolean isHasCushareData = false;
        try {
            BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
            String baseDataTableName = dt.getAlias(),
                    dbRouteKey = dt.getDBRouteKey();
            DBRoute dbRoute = DBRoute.of(dbRouteKey);
            StringBuilder isHasCushareDataSQL = new StringBuilder();
            isHasCushareDataSQL.append("select top 1 fid from ").append(baseDataTableName).append(" where fctrlstrategy = '");
            isHasCushareDataSQL.append("6").append("'");
            isHasCushareData =  DB.query(dbRoute,
                    isHasCushareDataSQL.toString(), new Object[0], new ResultSetHandler<Boolean>() {
                        @Override
                        public Boolean handle(ResultSet rs) throws Exception {
                            return rs.next();
                        }
                    }).booleanValue();
        } catch (Exception e) {
            // A metadata or query failure is logged and passed on to the caller.
            logger.error("基础资料：" + entityId + ",查询基本信息表异常:", e);
            throw new IllegalStateException(e);
        }
        return isHasCushareData;
    }

    /**
     * 已刷新基础资料对应的实体信息插入到表t_bd_refreshbasedatarecord
     */
    private void saveRefreshBaseDataRecord(List<String> entityIds) {
        try {
            // The record table is on the base route, not on the entity's route.
            DBRoute dbRoute = DBRoute.of(DBRoute.base.getRouteKey());
            List<Object[]> params = new ArrayList<>(entityIds.size());
            String addSQL = "insert into t_bd_refreshbasedatarecord (fid,fentityid) values (?,?)";
            // One global id is made per entity, and ids[i] pairs with entityIds.get(i).
            long[] ids = DB.genGlobalLongIds(entityIds.size());
            for (int i = 0; i < entityIds.size(); i++) {
                String entityId = entityIds.get(i);
                Long id = ids[i];
                params.add(new Object[] {id, entityId});
            }
            // All rows go in as one batch; on failure the error is logged and nothing is thrown,
            // so those entities appear unrecorded to the next run.
            DB.executeBatch(dbRoute, addSQL, params);
        } catch (Exception e) {
            logger.error("BDRefreshBaseDataUseRangeTask.addToRefreshBaseDataRecord error:", e);
        }
    }

    /**
     * 获取未记录的基础资料对应的实体id
     */
    private List<String> getAllUnRefreshEntity(List<String> entityIds) {
        // Removes from entityIds, in place, every id found in the record table, and returns that
        // same list. Each id is checked against the whole record list.
        List<String> refreshedEntityIds = getAllRefreshedEntityIds();
        if (!CollectionUtils.isEmpty(refreshedEntityIds)) {
            Iterator<String> iterator = entityIds.iterator();
            while (iterator.hasNext()) {
                String entityId = iterator.next();
                boolean isContain = false;
                for (String refreshedEntityId : refreshedEntityIds) {
                    if (refreshedEntityId.equals(entityId)) {
                        isContain = true;
                        break;
                    }
                }
                if (isContain) {
                    iterator.remove();
                }
            }
        }

        return entityIds;
    }

    /**
     * 获取已刷新的entityId
     */
    private List<String> getAllRefreshedEntityIds() {
        // Reads every row of the record table; fid is selected but only fentityid is used.
        DBRoute dbRoute = DBRoute.of(DBRoute.base.getRouteKey());
        String getRefreshEntitySQL = "select fid,fentityid from t_bd_refreshbasedatarecord";
        return DB.query(dbRoute, getRefreshEntitySQL, new Object[0], new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> refreshedEntityIds = new ArrayList<>(16);
                while (rs.next()) {
                    String entityId = rs.getString("fentityid");
                    // Empty entity ids are dropped, so they never match a candidate.
                    if (StringUtils.isNotEmpty(entityId)) {
                        refreshedEntityIds.add(entityId);
                    }
                }
                return refreshedEntityIds;
            }
        });
    }

    /**
     * 获取视图下的控制单元组织
     */
    public List<Long> getCuOrgs(Long viewId) {
        // Gets every org of the view, then keeps the enabled control units by querying them in
        // pages of 5000 ids to keep each IN list bounded. Example: 12001 orgs give 3 pages:
        // 0–4999, 5000–9999 and 10000–12000.
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);
        List<Long> cuOrgIds = new ArrayList<>(10);
        int pageSize = 5000; //每次5000为一个单位
        int size = orgIds.size();
        // Rounds up; zero orgs give zero pages and an empty result.
        int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);
            // The sublist is copied, so the filter gets its own list rather than a view of orgIds.
            List<Long> values = new ArrayList<>(orgIds.subList(fromIndex, toIndex));
            cuOrgIds.addAll(getCusOrgIds(viewId, values));
        }

        return cuOrgIds;
    }

    /**
     * 获取组织结构中可用的控制单元组织
     */
    private List<Long> getCusOrgIds(Long viewId, List<Long> orgIds) {
        // Keeps orgs of this page that, in bos_org_structure for this view, are control units and
        // enabled.
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and(new QFilter("view", "=", viewId));
        filter.and(new QFilter("isctrlunit", "=", Boolean.TRUE));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        List<Long> cuOrgIds = new ArrayList<>(orgIds.size());
        try(DataSet ds = ORM.create().queryDataSet(BDRefreshBaseDataUseRangeTask.class.getName(),
                ENTITYID_ORG_STRUCTURE, ORG_ID, filter.toArray())) {
            for (Row row : ds) {
                Long orgId = row.getLong(ORG_ID);
                // Null org ids from the query are skipped.
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }
    /**
     * Calls the platform use-range refresh for the short orgs in batches of 1000 and checks the
     * deadline before each call. It returns false only when the deadline stops it, so the entity
     * is not recorded and is tried again. Example: 2500 orgs give batches of 1000, 1000 and 500.
     */
    private boolean repairCushare(String entityID, List<Long> orgids,
                                  Map<String, Object> paramMap) {
        // Empty input counts as done, so the caller records the entity.
        if (StringUtils.isEmpty(entityID) || CollectionUtils.isEmpty(orgids)) {
            // 参数为空，直接返回
            return true;
        }
        // When the entity has no control setting, nothing is refreshed and it still counts as
        // done.
        if (null == BaseDataServiceHelper.checkBaseDataCtrl(entityID)) {
            // 没有控制设置，直接返回
            return true;
        }

        // 每1000个组织分批刷新
        List<Long> tempOrgIds = new ArrayList<>(1000);
        // Exactly 1000 orgs take the single-call branch below.
        if (orgids.size() > 1000) {
            for (Long orgId : orgids) {
                tempOrgIds.add(orgId);
                if (tempOrgIds.size() == 1000) {
                    List<Long> orgs = new ArrayList<>(tempOrgIds);
                    // A stop between batches leaves the earlier batches applied; the entity, not
                    // being recorded, is compared again next run.
                    if (isDeadLine(paramMap)) {
                        return false;
                    }
                    BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgs);
                    tempOrgIds.clear();
                }
            }
            // Refreshes the remainder left after the last full batch of 1000.
            if (!tempOrgIds.isEmpty()) {
                if (isDeadLine(paramMap)) {
                    return false;
                }
                BaseDataServiceHelper.refreshBaseDataUseRange(entityID, tempOrgIds);
            }
        } else {
            // The single call is skipped, and false is returned, when the deadline has already
            // passed.
            if (isDeadLine(paramMap)) {
                return false;
            }
            BaseDataServiceHelper.refreshBaseDataUseRange(entityID, orgids);
        }
        return true;
    }
}
