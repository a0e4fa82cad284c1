/*
 * Upgrades one base-data entity to a bitmap-based use-relation model, run as a scheduled task.
 * execute checks the control-strategy config and then runs dataRepair and upgradeModel in that
 * order. dataRepair first fixes zero master ids. It then adds missing use rows for each row's
 * creating org and removes duplicate use rows for each control-unit org. upgradeModel gives every
 * row a unique FBitIndex, originals first and then individualized copies, which record their
 * source row. It then rebuilds one RoaringBitmap per org in the `_bit` table and marks the config
 * as upgraded. Steps report fixed progress milestones through progress(), and each exit path of
 * execute reports one final result through notification().
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.AbstractBaseDataUseRelEngine;
import kd.bos.bd.pojo.BaseDataBaseInfo;
import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * Reports its outcome through feedbackCustomdata instead of throwing. Every early return in
 * execute, the success path and both catch blocks each call notification exactly once.
 */
public class ModelUpgradeTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(ModelUpgradeTask.class);

	/**
	 * Resource project key passed to every ResManager.getKDString lookup in this class.
	 */
	private static final String SYSTEM_TYPE_B = "bos-bd-business";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// The key is parsed with Long.valueOf on its string form, so it must be a decimal id. The
		// parse runs before the try block below.
		Object configPk = params.get("config_pk");
		if (configPk == null) {
			notification(false, ResManager.getKDString("ModelUpgradeTask_0", SYSTEM_TYPE_B));
			return;
		}
		QFilter filter = new QFilter("id", "=", Long.valueOf(configPk.toString()));
		DynamicObject config = QueryServiceHelper.queryOne("bd_bddefctrlstrtgy", "basedataid, upgradestatus, checkstatus", filter.toArray());
		if (config == null) {
			LOGGER.error("管控配置信息不存在，入参KEY为" + configPk);
			notification(false, ResManager.getKDString("ModelUpgradeTask_1", SYSTEM_TYPE_B));
			return;
		}
		// "2" is the value upgradeModel writes once every step has finished, so running again
		// after a finished upgrade stops here.
		if ("2".equals(config.getString("upgradestatus"))) {
			// 已升级完成
			notification(false, ResManager.getKDString("ModelUpgradeTask_10", SYSTEM_TYPE_B));
			return;
		}
		String entity = config.getString("basedataid");
		if (!BaseDataAutoUpgradeService.isAbleUpgradeModel(entity)) {
			notification(false, ResManager.getKDString("ModelUpgradeTask_3", SYSTEM_TYPE_B));
			return;
		}
		// The control view's id is used later to choose which orgs are checked for duplicates,
		// which orgs form the tree for individualized data, and which orgs get bitmaps built from
		// created rows.
		DynamicObject view = BaseDataServiceHelper.getCtrlview(entity);
		if (null == view) {
			// 没有找到对应的管控视图
			notification(false, ResManager.getKDString("ModelUpgradeTask_5", SYSTEM_TYPE_B));
			return;
		}
		// Milestones are fixed: 5 after validation, 6–50 during repair, 51–99 during the upgrade,
		// and 100 at the end.
		progress(5);
		try {
			MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
			// Every table used later is derived from this alias by suffix: `_U` holds use rows,
			// `_bit` holds bitmaps and `exc` is read during duplicate repair.
			DBRoute route = DBRoute.of(dt.getDBRouteKey());
			String table = dt.getAlias();
			String midField = BaseDataServiceHelper.getMasterIdFieldName(entity);
			// Repair must come first. fixMidField turns rows with master id 0 into their own
			// master, so the upgrade counts them as originals (fid = master id) and does not leave
			// them out.
			dataRepair(entity, table, route, midField, view);
			upgradeModel(entity, midField, route, table, view);
			notification(true, ResManager.getKDString("ModelUpgradeTask_2", SYSTEM_TYPE_B));
			progress(100);
		} catch (KDBizException e) {
			LOGGER.error("模型升级发生业务异常...", e);
			notification(false, e.getMessage());
		} catch (Exception e) {
			LOGGER.error("模型升级失败...", e);
			notification(false, ResManager.getKDString("ModelUpgradeTask_4", SYSTEM_TYPE_B));
		}
	}

	private void dataRepair(String entity, String table, DBRoute route, String midField, DynamicObject view) {
		this.fixMidField(midField, route, table);
		progress(6);
		// Check, repair, check again. If rows still lack a use row for their creating org after
		// the insert, the task stops with a business error instead of upgrading.
		if (isLackingOfData(table, route)) {
			// 缺少创建组织的使用范围数据，进行增补
			progress(8);
			repairLackingData(table, route);
			if (isLackingOfData(table, route)) {
				throw new KDBizException(ResManager.getKDString("ModelUpgradeTask_7", SYSTEM_TYPE_B));
			}
		}
		progress(10);
		// Only control-unit orgs (isctrlunit = TRUE) of the view are checked for duplicate use
		// rows.
		Set<Long> orgIds = getViewOrgIds((Long) view.getPkValue(), Boolean.TRUE);
		int i = 0;
		for (Long orgId : orgIds) {
			List<Long> masterIds = hasDuplicateData(table, midField, route, orgId);
			if (!masterIds.isEmpty()) {
				repairDuplicateData(entity, table, route, orgId, masterIds);
				// The duplicate query runs again after the repair. Any master id still duplicated
				// for this org aborts the task with the org id in the message.
				if (!hasDuplicateData(table, midField, route, orgId).isEmpty()) {
					// 修复后数据重复未修复成功
					throw new KDBizException(ResManager.getKDString("ModelUpgradeTask_8", SYSTEM_TYPE_B, orgId));
				}
			}
			// Spreads 40 points across the orgs. With 4 orgs, after the 2nd one: 100*2/4*0.4 = 20,
			// so progress is 30. After the last one it reaches 50.
			progress(10 + (int) (100 * (i++ + 1) / ((double) orgIds.size()) * 0.4));
		}
		progress(50);
	}

	/**
	 * True if at least one data row has no use row for its own creating org. `top 1` with
	 * rs.next() only tests for existence.
	 */
	private boolean isLackingOfData(String table, DBRoute route) {
		String uTable = table + "_U";
		String sql = String.join(" ", "select top 1 t.fid from", table,
				"t where not exists (select fdataid from",  uTable, "u where u.FDataID = t.fid and u.FUseOrgID = t.FCREATEORGID)");
		return DB.query(route, sql, rs -> rs.next());
	}

	/**
	 * Inserts one (creating org, data id) use row for each data row that lacks one. The NOT EXISTS
	 * guard means pairs already present are never inserted twice.
	 */
	private void repairLackingData(String table, DBRoute route) {
		String uTable = table + "_U";
		String sql = String.join(" ", "INSERT INTO", uTable, "(fuseorgid, fdataid) SELECT fcreateorgid as fuseorgid, fid as fdataid FROM",
				table, "WHERE NOT EXISTS (SELECT 1 FROM", uTable, "WHERE", uTable, ".fdataid =", table, ".fid AND", uTable, ".fuseorgid =", table, ".fcreateorgid)");
		DB.execute(route, sql);
	}

	/**
	 * Returns the master ids that occur on more than one data row used by orgId. An empty list
	 * means this org has no duplicates.
	 */
	private List<Long> hasDuplicateData(String table, String midField, DBRoute route, Long orgId) {
		String uTable = table + "_U";
		SqlBuilder builder = new SqlBuilder();
		builder.append("select t.").append(midField).append("from").append(uTable).append("u").append("inner join")
				.append(table).append("t on u.FDataID = t.fid and")
				.append("u.FUseOrgID = ?", orgId).append("group by t.").append(midField).append("having count(t.")
				.append(midField).append(") > 1");
		return DB.query(route, builder, rs -> {
			List<Long> masterIds = new ArrayList<>(10);
			while (rs.next()) {
				masterIds.add(rs.getLong(midField));
			}
			return masterIds;
		});
	}

	private void repairDuplicateData(String entity, String table, DBRoute route, Long orgId, List<Long> masterIds) {
		String uTable = table + "_U";
		String excTable = table + "exc";
		// The delete is passed to ThreadCache.get under a fixed key instead of running directly.
		// It removes every use row whose (org, data) pair appears in the exc table, for all orgs
		// and not only orgId.
		ThreadCache.get("bos_bd_model_upgrade_data_repair_exc", () -> {
			String sql = String.join(" ", "DELETE FROM", uTable,
					"AS u WHERE EXISTS (SELECT e.fdataid FROM", excTable, "AS e WHERE (u.FUseOrgID=e.FUSEORGID AND u.FDataID=e.FDATAID))");
			DB.execute(route, sql);
			return Boolean.TRUE;
		});
		BaseDataRepairService service = new BaseDataRepairService();
		// The repair service takes a list of use orgs, so the single org is wrapped in a mutable
		// list.
		List<Long> useOrgIds = new ArrayList<>(Collections.singletonList(orgId));
		service.repairDupUseRang(entity, route, table, excTable, uTable, useOrgIds, masterIds);
	}

	/**
	 * The order matters. The table and fields must exist before indexes are written. Originals are
	 * indexed before individualized rows because those copy the original's index as their source.
	 * Bitmaps are built from the final indexes, and the status flips only when all steps return.
	 */
	private void upgradeModel(String entity, String midField, DBRoute route, String table, DynamicObject view) {
		BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
		// 创建位图表
		service.createBitMapTable(table, route);
		// 检查并补充字段
		service.checkAndAddField(route, table);
		progress(51);
		// 生成原始数据FBitIndex(55->65)
		generateOriginalDataBitIndex(midField, route, table, entity);
		progress(65);
		// 生成个性化数据FBitIndex (68->80)
		generateIndividualizeDataBitIndex(midField, route, table, (Long) view.getPkValue());
		progress(80);
		// 生成数据(80->99)
		generateBitMapData(entity, route, table, view);
		progress(99);
		// 修改模型的升级状态为已升级
		QFilter filter = new QFilter("basedataid", "=", entity);
		DynamicObject config = BusinessDataServiceHelper.loadSingle("bd_bddefctrlstrtgy", filter.toArray());
		if (null != config) {
			// 修改为已升级
			config.set("upgradestatus", "2");
			SaveServiceHelper.save(new DynamicObject[] {config});
		}
	}

	/**
	 * Makes each row with master id 0 its own master. It runs in a new transaction, so its update
	 * is committed apart from any surrounding transaction.
	 */
	private void fixMidField(String midField, DBRoute route, String table) {
		String sql = String.join(" ", "update", table, "set", midField, "= fid where", midField, "= 0");
		try (TXHandle txHandle = TX.requiresNew("bos_base_bd_ctrl_fixMidField")) {
			DB.execute(route, sql);
		}
	}

	/**
	 * Builds an org-to-parent map for one org view from bos_org_structure. The recursive helpers
	 * treat a null or 0 parent as the top of the tree.
	 */
	private Map<Long, Long> getOrgTreeRel(Long orgViewId) {
		Map<Long, Long> parentOrgMap = new HashMap<>(16);
		QFilter[] filters = {new QFilter("view.id", "=", orgViewId)};
		String selectFields = "org.id,parent.id";
		try (DataSet ds = QueryServiceHelper.queryDataSet(ModelUpgradeTask.class.getName(),
				"bos_org_structure", selectFields, filters, "", -1)) {
			ds.forEach(r -> {
				parentOrgMap.put(r.getLong("org.id"), r.getLong("parent.id"));
			});
		}
		return parentOrgMap;
	}

	/**
	 * Returns the largest FbitIndex already stored, or 0 when the query gives no row. New indexes
	 * are numbered upward from it, so existing ones are never reused.
	 */
	private int getMaxIndex(String tableName, DBRoute route) {
		int maxIndex = 0;
		String maxBitIndexSql = " select max(FbitIndex) maxBitIndex from " + tableName;
		try (DataSet ds = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, maxBitIndexSql)) {
			if (ds.hasNext()) {
				Row row = ds.next();
				maxIndex = row.getInteger("maxBitIndex");
			}
		}
		return maxIndex;
	}

	/**
	 * Counts original rows (fid equals master id) still at bitindex 0 and splits them into pages
	 * of 10000. Example: count 25000 gives 25000 % 10000 = 5000 > 0, so there are 3 pages.
	 */
	private void generateOriginalDataBitIndex(String midField, DBRoute route, String table, String entity) {
		String sql = String.join(" ", "select count(*) c from", table, "where fbitindex = 0 and fid =", midField);
		int count = DB.query(route, sql, rs -> {
			if (rs.next()) {
				return rs.getInt("c");
			} else {
				return 0;
			}
		});
		if (count == 0) {
			return;
		}
		int bitIndex = getMaxIndex(table, route);
		int pageSize = 10000;
		int totalPage = count % pageSize > 0 ? count / pageSize + 1 : count / pageSize;
		// No offset is needed. Each page queries bitindex = 0 again, and rows updated by the
		// previous page no longer match.
		QFilter[] filters = {QFilter.sqlExpress("id", "=", midField), new QFilter("bitindex", "=", 0)};
		for (int i = 0; i < totalPage; i++) {
			// bitIndex is passed back in from each page, so numbering runs on across pages without
			// gaps.
			bitIndex = generateOriginalDataBitIndex(pageSize, entity, filters, route, table, bitIndex);
			// Covers 55–65. With 3 pages, after page 1 progress is 55 + (int)(33.3*0.1) = 58.
			progress(55 + (int) (100 * (i + 1) / ((double) totalPage) * 0.1));
		}
	}

	/**
	 * Reads up to pageSize ids and gives them consecutive indexes after bitIndex. An original is
	 * its own source, so the source index equals its index and the source id is its own id.
	 * Example: bitIndex 100 and ids [7, 9] get 101 and 102, and 102 is returned.
	 */
	private int generateOriginalDataBitIndex(int pageSize, String entity, QFilter[] filters, DBRoute route, String table, int bitIndex) {
		String update = String.join(" ", "update", table, "set fbitindex = ?, fsourcebitindex = ?, fsourcedataid = ? where fid = ?");
		List<Long> ids = new ArrayList<>(pageSize);
		try (DataSet ds = QueryServiceHelper.queryDataSet(ModelUpgradeTask.class.getName(), entity, "id", filters, "", pageSize)) {
			ds.forEach(r -> {
				ids.add(r.getLong("id"));
			});
		}
		List<Object[]> paramList = new ArrayList<>(ids.size());
		for (Long dataId : ids) {
			bitIndex++;
			paramList.add(new Object[] {bitIndex, bitIndex, dataId, dataId});
		}
		DB.executeBatch(route, update, paramList);
		return bitIndex;
	}

	/**
	 * Individualized rows are those with fid not equal to the master id and still at index 0.
	 * Pages are counted by whole master groups so no master is split. Example: group sizes 6000,
	 * 5000, 3000 sum to 11000, which closes page 1. The 3000 left over opens page 2.
	 */
	private void generateIndividualizeDataBitIndex(String midField, DBRoute route, String table, Long viewId) {
		int totalPage = 0;
		String sql = String.join(" ", "select count(", midField, ") c from", table, "where fbitindex = 0 and fid != ",
				midField, "group by", midField,"order by", midField);
		try (DataSet ds = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, sql)) {
			int count = 0;
			for (Row row : ds) {
				count += row.getInteger("c");
				if (count >= 10000) {
					totalPage++;
					count = 0;
				}
			}
			if (count > 0) {
				totalPage++;
			}
		}
		progress(68);
		if (totalPage == 0) {
			// 没有待处理的个性化数据
			return;
		}
		Map<Long, Long> orgTreeRel = getOrgTreeRel(viewId);
		// A shared counter starting from the current maximum. The page loop and the recursive
		// helpers all draw new indexes from it.
		AtomicInteger index = new AtomicInteger(getMaxIndex(table, route));
		// Runs totalPage+1 times. Each pass fetches the remaining master ids again, so an extra
		// pass finds an empty list and does nothing.
		for (int i = 0; i <= totalPage; i++) {
			List<Long> masterIds = getIndividualizeDataMasterIds(route, table, midField);
			if (!masterIds.isEmpty()) {
				generateIndividualizeDataBitIndex(masterIds, index, route, table, midField, orgTreeRel);
			}
			// Capped at 12 because the extra pass would go past 80. With totalPage 2 and i = 2:
			// 100*3/2*0.12 = 18, capped to 12.
			progress(68 + Math.min((int) (100 * (i + 1) / ((double) totalPage) * 0.12), 12));
		}
	}

	/**
	 * Loads every row of the given masters. Originals (id equals master id) keep their stored
	 * index. Individualized rows are grouped by master with a null index, and null marks a row not
	 * yet assigned.
	 */
	private void generateIndividualizeDataBitIndex(List<Long> masterIds, AtomicInteger index, DBRoute route, String table, String midField, Map<Long, Long> orgTreeRel) {
		SqlBuilder builder = new SqlBuilder();
		builder.append("select fid,fctrlstrategy,fcreateorgid,fbitindex,").append(midField).append("from").append(table).append("where").appendIn(midField, masterIds.toArray());
		Map<Long, BaseDataBaseInfo> id2BaseDataInfoMap = new HashMap<>(16);
		Map<Long, List<BaseDataBaseInfo>> mid2DataMap = new HashMap<>(16);
		try (DataSet ds = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, builder)) {
			ds.forEach(r -> {
				Long id = r.getLong("fid");
				Long mid = r.getLong(midField);
				BaseDataBaseInfo info = new BaseDataBaseInfo();
				info.setId(id);
				info.setCtrlStrategy(r.getString("fctrlstrategy"));
				info.setCreateOrgId(r.getLong("fcreateorgid"));
				if (Objects.equals(id, mid)) {
					info.setBitIndex(r.getInteger("fbitindex"));
					id2BaseDataInfoMap.put(id, info);
				} else {
					mid2DataMap.computeIfAbsent(mid, k -> new ArrayList<>(10)).add(info);
				}
			});
		}
		for (Map.Entry<Long, List<BaseDataBaseInfo>> entry : mid2DataMap.entrySet()) {
			BaseDataBaseInfo original = id2BaseDataInfoMap.get(entry.getKey());
			// A master group with no original row among the loaded rows stops the task with that
			// master id in the message.
			if (null == original) {
				// 个性化找不到原始数据
				throw new KDBizException(ResManager.getKDString("ModelUpgradeTask_6", SYSTEM_TYPE_B, entry.getKey()));
			}
			List<BaseDataBaseInfo> infos = entry.getValue();
			// For strategy "1", rows are keyed by creating org, and each row's source is found by
			// walking the org tree. For other strategies, every row takes the original as its
			// source.
			if ("1".equals(original.getCtrlStrategy())) {
				Map<Long, BaseDataBaseInfo> orgDataMap = new HashMap<>(infos.size());
				infos.forEach(e -> orgDataMap.put(e.getCreateOrgId(), e));
				Set<Long> orgIds = orgDataMap.keySet();
				for (Map.Entry<Long, BaseDataBaseInfo> entryInfo : orgDataMap.entrySet()) {
					BaseDataBaseInfo value = entryInfo.getValue();
					if (null == value.getBitIndex()) {
						BaseDataBaseInfo srcInfo = generateIndividualizeDataBitIndex(entryInfo.getKey(), orgIds, orgTreeRel, index, original, orgDataMap);
						value.setSourceId(srcInfo.getId());
						value.setSrcBitIndex(srcInfo.getBitIndex());
						// The index is assigned after the source is resolved. The recursion may
						// already have assigned indexes to rows of ancestor orgs.
						value.setBitIndex(index.incrementAndGet());
					}
				}
			} else {
				for (BaseDataBaseInfo info : infos) {
					if (null == info.getBitIndex()) {
						info.setSourceId(original.getId());
						info.setSrcBitIndex(original.getBitIndex());
						info.setBitIndex(index.incrementAndGet());
					}
				}
			}
		}
		// Writes index, source index and source id for every individualized row of these masters
		// in one batch.
		List<Object[]> paramList = new ArrayList<>(10000);
		for (List<BaseDataBaseInfo> value : mid2DataMap.values()) {
			value.forEach(e -> paramList.add(new Object[]{e.getBitIndex(), e.getSrcBitIndex(), e.getSourceId(), e.getId()}));
		}
		String update = String.join(" ", "update", table, "set fbitindex = ?, fsourcebitindex = ?, fsourcedataid = ? where fid = ?");
		DB.executeBatch(route, update, paramList);
	}

	/**
	 * Walks up the parent chain and returns the nearest ancestor row that is already indexed,
	 * indexing ancestor rows on the way. Example: C's parent is B, B's parent is A at the top, and
	 * only C and A have rows. A's row is indexed from the original and returned through B, so C
	 * takes A as its source.
	 */
	private BaseDataBaseInfo generateIndividualizeDataBitIndex(Long orgId, Set<Long> orgIds, Map<Long, Long> orgTreeRel, AtomicInteger index,
															   BaseDataBaseInfo original, Map<Long, BaseDataBaseInfo> orgDataMap) {
		// 找父级的个性化数据
		Long parent = orgTreeRel.get(orgId);
		if (null != parent && 0 != parent) {
			BaseDataBaseInfo info = orgDataMap.get(parent);
			if (null != info && null != info.getBitIndex()) {
				// 已处理直接返回
				return info;
			} else {
				// 没有处理先找父级继承的
				info = generateIndividualizeDataBitIndex(parent, orgIds, orgTreeRel, index, original, orgDataMap);
				// 可使用组织
				if (orgIds.contains(parent)) {
					info = generateIndividualizeDataBitIndex(parent, index, info, orgDataMap);
				}
				// 返回父级个性化或父级个性化继承的数据
				return info;
			}
		} else {
			return original;
		}
	}

	/**
	 * Returns orgId's row, giving it the next index with `original` as its source if it has none
	 * yet. Otherwise it returns `original`, which may be an ancestor's row and not the true
	 * original.
	 */
	private BaseDataBaseInfo generateIndividualizeDataBitIndex(Long orgId, AtomicInteger index, BaseDataBaseInfo original, Map<Long, BaseDataBaseInfo> individualizeDataMap) {
		BaseDataBaseInfo individualizeData = individualizeDataMap.get(orgId);
		if (null == individualizeData) {
			// 找不到个性化，返回原始数据
			return original;
		} else {
			if (null == individualizeData.getBitIndex()) {
				individualizeData.setBitIndex(index.incrementAndGet());
				individualizeData.setSrcBitIndex(original.getBitIndex());
				individualizeData.setSourceId(original.getId());
			}
		}
		return individualizeData;
	}

	/**
	 * Takes master ids in ascending order until their row counts reach 10000. The group that
	 * crosses the limit is still taken whole, so a page can hold more than 10000 rows.
	 */
	private List<Long> getIndividualizeDataMasterIds(DBRoute route, String table, String midField) {
		int pageSize = 10000;
		String sql = String.join(" ", "select", midField, ", count(", midField, ") c from", table, "where fbitindex = 0 and fid !=", midField, "group by", midField, "order by", midField);
		List<Long> masterIds = new ArrayList<>(pageSize);
		try (DataSet ds = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, sql)) {
			int count = 0;
			for (Row row : ds) {
				masterIds.add(row.getLong(midField));
				count += row.getInteger("c");
				if (count >= pageSize) {
					break;
				}
			}
		}
		return masterIds;
	}

	/**
	 * 生成数据, 在字段生成完成后再生成数据
	 * @param entity 基础资料标识
	 * @param route 数据路由
	 * @param table 数据库表
	 * @param view 管控视图
	 */
	private void generateBitMapData(String entity, DBRoute route, String table, DynamicObject view) {
		String bitTable = table + "_bit";

		// The bitmap table is rebuilt from scratch. The truncate runs in its own transaction.
		try (TXHandle txHandle = TX.requiresNew("bos_base_bd_ctrl_delete_bit_rel")) {
			DB.execute(route, String.join(" ", "truncate table", bitTable));
		}
		progress(81);
		String uTable = table + "_U";
		String orgSql = "select distinct fuseorgid as forgid from " + uTable;
		Set<Long> orgIds = new HashSet<>(16);
		try (DataSet ds = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, orgSql)) {
			ds.forEach(row -> {
				orgIds.add(row.getLong("forgid"));
			});
		}
		progress(82);
		// 查询管控视图下非管控单元的组织id
		Set<Long> unCuOrgIds = getViewOrgIds((Long) view.getPkValue(), Boolean.FALSE);
		// Non-control-unit orgs are removed here. Their bitmaps are built later from the rows they
		// created, not from use rows.
		orgIds.removeAll(unCuOrgIds);
		// Clears cached relation bitmaps for the entity, so the rebuilt table is not hidden by
		// stale cache entries.
		AbstractBaseDataUseRelEngine.removeAllRelBitCache(entity);
		boolean isTreeType = BaseDataCommonService.isTreeType(entity);
		// Strategy '5' is always left out of the bitmaps. Strategy '6' is also left out when the
		// entity is not a tree type.
		String sql = String.join(" ", "select fbitindex from", table, "t join", uTable, "u on t.fid = u.fdataid and u.fuseorgid = ? where t.fctrlstrategy != '5'");
		if (!isTreeType) {
			sql += " and t.fctrlstrategy != '6'";
		}
		List<Object[]> params = new ArrayList<>(10);
		int i = 0;
		for (Long orgId : orgIds) {
			RoaringBitmap bit = new RoaringBitmap();
			try (DataSet ds = DB.queryDataSet(this.getClass().getName(), route, sql, orgId)) {
				ds.forEach(row -> {
					bit.add(row.getInteger("fbitindex"));
				});
			}
			// Empty bitmaps are skipped. runOptimize compacts runs of indexes before the bitmap is
			// serialized with Kryo.
			if (!bit.isEmpty()) {
				bit.runOptimize();
				params.add(new Object[]{orgId, KryoSerializerUtils.serRoaringBitmap(bit)});
			}
			// Covers 82–97 across the use orgs.
			progress(82 + (int) (100 * (i++ + 1) / ((double) orgIds.size()) * 0.15));
		}
		String insert = String.join(" ", "insert into", bitTable, "(FORGID, FDATA) values(?,?)");
		if (!params.isEmpty()) {
			DB.executeBatch(route, insert, params);
		}
		progress(97);
		if (unCuOrgIds.isEmpty()) {
			return;
		}
		// Here, unlike the first pass, a bitmap is stored even when it is empty. Only orgs that
		// created at least one row are included, as returned by the distinct query.
		sql = String.join(" ", "select fbitindex from", table, "where fcreateorgid = ? and fctrlstrategy != '5'");
		if (!isTreeType) {
			sql += " and fctrlstrategy != '6'";
		}
		SqlBuilder builder = new SqlBuilder();
		builder.append("select distinct fcreateorgid from ").append(table).append("where").appendIn("fcreateorgid", unCuOrgIds.toArray());
		params = new ArrayList<>(10);
		try(DataSet ds = DB.queryDataSet(this.getClass().getName(), route, builder)) {
			for (Row row : ds) {
				Long orgId = row.getLong("fcreateorgid");
				RoaringBitmap bit = new RoaringBitmap();
				try (DataSet dataSet = DB.queryDataSet(ModelUpgradeTask.class.getName(), route, sql, orgId)) {
					dataSet.forEach(r -> bit.add(r.getInteger("fbitindex")));
				}
				params.add(new Object[] {orgId, KryoSerializerUtils.serRoaringBitmap(bit)});
			}
		}
		if (!params.isEmpty()) {
			DB.executeBatch(route, insert, params);
		}
		progress(98);
	}
	
	/**
	 * 根据id查询组织机构视图的组织
	 * @param viewId 组织机构视图id
	 * @param isCtrlUnit 是否管控单元
	 */
	private Set<Long> getViewOrgIds(Long viewId, Boolean isCtrlUnit) {
		Set<Long> orgIds = new HashSet<>(10);
		QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", isCtrlUnit)};
		String selectField = "org.id";
		try (DataSet ds = QueryServiceHelper.queryDataSet(ModelUpgradeTask.class.getName(), "bos_org_structure", selectField, filters, "", -1)) {
			for (Row row : ds) {
				if (row.getLong(selectField) != null) {
					orgIds.add(row.getLong(selectField));
				}
			}
		}
		return orgIds;
	}

	/**
	 * 进度反馈
	 * @param progress 进度
	 */
	private void progress(int progress) {
		String msg = ResManager.getKDString("ModelUpgradeTask_9", SYSTEM_TYPE_B);
		Map<String, Object> customData = new HashMap<>(1);
		feedbackProgress(progress, msg, customData);
	}

	/**
	 * 反馈执行结果
	 * @param success 结果
	 * @param message 提示信息
	 */
	private void notification(boolean success, String message) {
		Map<String, Object> result = new HashMap<>(2);
		result.put("success", success);
		result.put("message", message);
		feedbackCustomdata(result);
	}

}
