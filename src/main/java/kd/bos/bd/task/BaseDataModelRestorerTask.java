/*
 * Rebuilds an entity's org usage data, its _U, UseReg and Exc tables, from the bit-index columns
 * stored on the entity rows, then marks its strategy record upgraded. execute validates the
 * parameters, empties the three tables, and loads every row and the org parent map into a
 * TaskContext with one query each. It then writes ranges, exclusions and registrations from an
 * engine-supplied per-org bitmap, and finally adds missing rows for each record's own create org
 * with set-based SQL. Progress is reported in fixed bands: 1, 5, 15, 15–55, 55–65, 65–80, 80–95,
 * 97, 99 and 100. Any failure is reported and logged.
 */
package kd.bos.bd.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 资料模型还原后台任务。
 */

public class BaseDataModelRestorerTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(BaseDataModelRestorerTask.class);
    /**
     * Key in the task parameter map whose value is the entity number to restore.
     */
    private static final String K_ENTITY = "entity";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Rejected parameters have already been reported through notification, so the task ends
        // without sending any progress.
        if (!taskParamValidate(params)) return;
        String entity = params.get(K_ENTITY).toString();
        String msg = ResManager.loadKDString("正在还原", "BaseDataModelRestorerTask_0", "bos-bd-business");
        feedbackProgress(1, msg, new HashMap<>(1));
        // 还原组织使用关系
        try {
            // The three relation tables are emptied here before anything is rebuilt, so every
            // later insert writes into empty tables.
            createRelTable(entity);
            feedbackProgress(5, msg, new HashMap<>(1));
            // All entity rows and the org parent map are loaded into memory once and shared by
            // every writer below.
            TaskContext context = new TaskContext(entity);
            // 构建上下文
            context.build();
            feedbackProgress(15, msg, new HashMap<>(1));
            restoreOrgRel(context, msg);
            feedbackProgress(95, msg, new HashMap<>(1));
            // 写pc、特殊处理。
            writeOwnerData(entity, msg);
            // 还原成功 更新标准系统资料还原完成
            String updateStatusSql = "update T_BD_DefaultCtrlStrategy set fupgradestatus = '1', " +
                    "fcheckstatus = '1', fmodifytime = ? where FBaseDataID = ?";
            // Only this entity's strategy record is marked upgraded and checked. The cache
            // eviction that follows is needed because this update bypasses the ORM cache.
            DB.execute(DBRoute.base, updateStatusSql, new Object[] {new Date(), entity});
            DynamicObjectType dt = (DynamicObjectType) EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
            cacheManager.removeByDt();
            notification(true, "model restorer success.");
        } catch (Exception e) {
            // Any failure in the rebuild is reported as unsuccessful and logged, yet the final 100
            // percent progress is still sent.
            notification(false, "model restorer fail.");
            logger.error("模型还原发生异常", e);
        }
        feedbackProgress(100, msg, new HashMap<>(1));
    }

    /**
     * 后台任务参数校验
     *
     * @param param 参数map
     * @return true：参数合法
     */
    private boolean taskParamValidate(Map<String, Object> param) {
        // 是否管理员
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            // Checks run in the order admin, blank entity, model type; the first one that fails
            // logs, notifies with its own message and stops validation.
            logger.error("非管理员，不能执行模型还原。", new KDBizException("permission denied."));
            notification(false, "restore permission denied.");
            return false;
        }
        // 实体是否存在
        Object entity = param.get(K_ENTITY);
        if (StringUtils.isBlank(entity)) {
            logger.error("实体不存在。", new KDBizException("entity is not exist."));
            notification(false, "entity is not exist.");
            return false;
        }
        // 是否旧模型
        if (!BaseDataCommonService.isNewModel(entity.toString())) {
            logger.error("资料是老模型。", new KDBizException("The data is an old model."));
            notification(false, "the data is an old model.");
            return false;
        }
        return true;
    }

    /**
     * 补充缺失的相关表。
     *
     * @param entity 实体
     */
    private void createRelTable(String entity) {
        // The model supplement runs before the deletes, which target tables named from the entity
        // alias plus "_U", "UseReg" and "Exc".
        new BaseDataSupplementService().modelSupplement(false, entity);
        // 清空数据表
        MainEntityType dt = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        // Whole tables are cleared with no filter, since every usage row of the entity is rebuilt.
        DB.execute(route, String.join("", "delete from ", tableName, "_U"));
        DB.execute(route, String.join("", "delete from ", tableName, "UseReg"));
        DB.execute(route, String.join("", "delete from ", tableName, "Exc"));
    }

    /**
     * 还原组织使用关系
     *
     * @param context context
     * @param msg     进度消息
     */
    private void restoreOrgRel(TaskContext context, String msg) throws Exception {
        MainEntityType dt = (MainEntityType) EntityMetadataCache.getDataEntityType(context.entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        // Keyed by use org id; each bitmap holds bit indexes that are dataMap keys. The same map
        // drives both the range writes and the registration writes.
        Map<Long, BaseDataUseRelBit> relBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(context.entity);
        // 写使用范围
        writeRange(context, route, tableName, relBitMap, msg);
        feedbackProgress(55, msg, new HashMap<>(1));
        // 写除外表
        writeExc(context, route, tableName, msg);
        feedbackProgress(65, msg, new HashMap<>(1));
        // 写控制反馈表
        writeReg(context, route, tableName, relBitMap, msg);
    }

    /**
     * 写使用范围。
     *
     * @param context   context
     * @param route     所在db
     * @param tableName 表名
     * @param relBitMap bit map
     * @param msg       进度消息
     */
    private void writeRange(TaskContext context, DBRoute route, String tableName,
                            Map<Long, BaseDataUseRelBit> relBitMap, String msg) {
        // Tree-type entities skip the inherited-row step below, so they get only the rows named in
        // each org's bitmap.
        boolean isTreeType = BaseDataCommonService.isTreeType(context.entity);
        String u = tableName + "_U";
        String insert = "insert into " + u + " (fdataid, fuseorgid) values (?, ?);";
        int pageNo = 1;
        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
            List<Object[]> params = new ArrayList<>(10000);
            Long orgId = entry.getKey();
            BaseDataUseRelBit value = entry.getValue();
            if (null != value && null != value.getBit()) {
                for (Integer index : value.getBit()) {
                    String data = context.dataMap.get(index);
                    if (StringUtils.isBlank(data)) continue;
                    // Position 1 of the joined context string is the row id; "100-200-200-1-0-0"
                    // yields 200.
                    long dataId = Long.parseLong(data.split(TaskContext.DLM)[1]);
                    params.add(new Object[] {dataId, orgId});
                    // Rows are flushed every 10000 so each batch stays bounded; the list is then
                    // cleared and refilled.
                    if (10000 == params.size()) {
                        DB.executeBatch(route, insert, params);
                        params.clear();
                    }
                }
            }
            // 非树结构
            if (!isTreeType) {
                List<Long> parentIds = new ArrayList<>(10);
                fillParentIds(context, orgId, parentIds);
                for (Long parentId : parentIds) {
                    LongDynamicArray arr = context.cuMap.get(parentId);
                    if (null == arr) continue;
                    for (long dataId : arr.toArray()) {
                        params.add(new Object[] {dataId, orgId});
                        if (10000 == params.size()) {
                            DB.executeBatch(route, insert, params);
                            params.clear();
                        }
                    }
                }
            }
            if (!params.isEmpty()) {
                DB.executeBatch(route, insert, params);
            }
            // Maps the org's position into the 15–55 band. For example, the 2nd of 4 orgs gives
            // percent 50, and 50 * 0.4 + 15 reports 35.
            int percent = (100 * pageNo) / relBitMap.size();
            feedbackProgress((int) (percent * 0.4) + 15, msg, new HashMap<>(1));
            pageNo++;
        }
    }

    /**
     * 填充父级使用组织id
     *
     * @param context   context
     * @param orgId     org id
     * @param parentIds 存放父级id
     */
    private void fillParentIds(TaskContext context, Long orgId, List<Long> parentIds) {
        // Walks up one level per call, adding the nearest parent first. It stops at an org with no
        // entry, which covers orgs whose parent was null or 0.
        Long parent = context.child2parentMap.get(orgId);
        if (null != parent) {
            parentIds.add(parent);
            fillParentIds(context, parent, parentIds);
        }
    }

    /**
     * 写控制反馈表。
     *
     * @param context   context
     * @param route     所在db
     * @param tableName 表名
     * @param relBitMap bit map
     * @param msg       进度消息
     */
    private void writeReg(TaskContext context, DBRoute route, String tableName, Map<Long, BaseDataUseRelBit> relBitMap,
                          String msg) {
        int pageNo = 1;
        for (Map.Entry<Long, BaseDataUseRelBit> entry : relBitMap.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataUseRelBit value = entry.getValue();
            // Orgs without a bitmap write nothing but still advance the page count, so progress
            // reaches 65 + 15 = 80 at the last org.
            if (null != value && null != value.getBit()) {
                writReg(context, orgId, value.getBit(), tableName, route);
            }
            int percent = (100 * pageNo) / relBitMap.size();
            feedbackProgress((int) (percent * 0.15) + 65, msg, new HashMap<>(1));
            pageNo++;
        }
        feedbackProgress(80, msg, new HashMap<>(1));
        // 写除外表的反馈
        writExcToReg(context, route, tableName, msg);
    }

    /**
     * 写（正常资料的）反馈
     *
     * @param context   context
     * @param orgId     orgId
     * @param bit       bit
     * @param tableName 表名
     * @param route     所在db
     */
    private void writReg(TaskContext context, Long orgId, RoaringBitmap bit, String tableName, DBRoute route) {
        String reg = tableName + "UseReg";
        String insert = "insert into " + reg
                + " (fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid,fmasterid) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?);";
        // Each set bit is a dataMap key; indexes with no entry are skipped.
        int[] indexes = bit.toArray();
        List<Object[]> params = new ArrayList<>(10000);
        for (int index : indexes) {
            String data = context.dataMap.get(index);
            if (StringUtils.isBlank(data)) continue;
            // Fields are createorg, id, master id, strategy, sourcedata and srcindex, in the order
            // TaskContext.build joins them.
            String[] infos = data.split(TaskContext.DLM);
            long createOrgId = Long.parseLong(infos[0]);
            long pk = Long.parseLong(infos[1]);
            long mId = Long.parseLong(infos[2]);
            String strategy = infos[3];
            // Only strategies "1" and "2" can be assigned, and only when the using org differs
            // from the creator. Example: creator 100, using org 300 whose parent is 200. Strategy
            // "2" gives assign org 100, strategy "1" gives 200, and using org 100 gives "0" with
            // assign org 0.
            boolean assignType = "1".equals(strategy) || "2".equals(strategy);
            boolean isAssign = assignType && !Objects.equals(createOrgId, orgId);
            long assignOrgId = 0L;
            if (isAssign) {
                if ("2".equals(strategy)) {
                    assignOrgId = createOrgId;
                } else {
                    Long parent = context.child2parentMap.get(orgId);
                    if (null != parent) {
                        assignOrgId = parent;
                    }
                }
            }
            // Admin org is written equal to the create org for every row.
            params.add(new Object[] {orgId, pk, createOrgId, createOrgId, strategy, isAssign ? "1" : "0", assignOrgId,
                    mId});
            if (10000 == params.size()) {
                DB.executeBatch(route, insert, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insert, params);
        }
    }

    /**
     * 写除外表的反馈
     *
     * @param context   context
     * @param route     所在db
     * @param tableName 表名
     * @param msg       进度消息
     */
    private void writExcToReg(TaskContext context, DBRoute route, String tableName, String msg) {
        // Exclusion rows are those whose id differs from their master id; with none, no
        // registration rows are added for them.
        if (context.individual.isEmpty()) return;
        String reg = tableName + "UseReg";
        String insert = "insert into " + reg
                + " (fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid,fmasterid) "
                + "values (?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object[]> params = new ArrayList<>(10000);
        int[] indexes = context.individual.toArray();
        for (int i = 0; i < indexes.length; i++) {
            Integer index = indexes[i];
            String data = context.dataMap.get(index);
            if (StringUtils.isBlank(data)) continue;
            String[] infos = data.split(TaskContext.DLM);
            // 其他组织id
            long useOrgId = Long.parseLong(infos[0]);
            // 当前资料id（新id）
            long dataId = Long.parseLong(infos[4]);
            long createOrgId = 0L;
            String strategy = "";
            boolean isAssign = false;
            long assignOrgId = 0L;
            // Create org and strategy come from the source row found through srcindex. If that
            // index has no entry, the row is written with create org 0, an empty strategy and not
            // assigned.
            String src = context.dataMap.get(Integer.parseInt(infos[5]));
            if (StringUtils.isNotBlank(src)) {
                String[] srcInfos = src.split(TaskContext.DLM);
                createOrgId = Long.parseLong(srcInfos[0]);
                strategy = srcInfos[3];
                boolean assignType = "1".equals(strategy) || "2".equals(strategy);
                // Same assignment rule as writReg, but the using org is the exclusion row's own
                // create org.
                isAssign = assignType && !Objects.equals(createOrgId, useOrgId);
                if (isAssign) {
                    if ("2".equals(strategy)) {
                        assignOrgId = createOrgId;
                    } else {
                        Long parent = context.child2parentMap.get(useOrgId);
                        if (null != parent) {
                            assignOrgId = parent;
                        }
                    }
                }
            }
            long masterId = Long.parseLong(infos[2]);
            params.add(new Object[] {useOrgId, dataId, createOrgId, createOrgId, strategy, isAssign ? "1" : "0",
                    assignOrgId, masterId});
            if (10000 == params.size()) {
                DB.executeBatch(route, insert, params);
                params.clear();
                // Progress in the 80–95 band moves only when a full batch of 10000 is flushed, so
                // smaller sets jump from 80 straight to the 95 sent by execute.
                int percent = (100 * (i + 1)) / indexes.length;
                feedbackProgress((int) (percent * 0.15) + 80, msg, new HashMap<>(1));
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insert, params);
        }
    }

    /**
     * 写除外表的数据
     *
     * @param context   context
     * @param route     所在db
     * @param tableName 表名
     * @param msg       进度消息
     */
    private void writeExc(TaskContext context, DBRoute route, String tableName, String msg) {
        // Nothing is written when the context found no exclusion rows.
        if (context.individual.isEmpty()) return;
        String exc = tableName + "Exc";
        String insert = "insert into " + exc + " (fdataid,fcreateorgid,fuseorgid,FNEWDATAID) values (?, ?, ?, ?);";
        List<Object[]> params = new ArrayList<>(10000);
        int[] indexes = context.individual.toArray();
        // Counted before the blank check, so skipped indexes still advance progress.
        int pageNode = 0;
        for (int index : indexes) {
            pageNode++;
            String data = context.dataMap.get(index);
            if (StringUtils.isBlank(data)) continue;
            String[] infos = data.split(TaskContext.DLM);
            long createOrgId = 0L;
            // fdataid is this row's sourcedata, fcreateorgid is the source row's create org (0
            // when srcindex has no entry), fuseorgid is this row's own create org, and FNEWDATAID
            // is always 0.
            String src = context.dataMap.get(Integer.parseInt(infos[5]));
            if (StringUtils.isNotBlank(src)) {
                createOrgId = Long.parseLong(src.split(TaskContext.DLM)[0]);
            }
            params.add(new Object[] {Long.parseLong(infos[4]), createOrgId, Long.parseLong(infos[0]), 0L});
            if (10000 == params.size()) {
                DB.executeBatch(route, insert, params);
                params.clear();
                int percent = (100 * pageNode) / indexes.length;
                // Band 55–65, updated only at each 10000-row flush.
                feedbackProgress((int) (percent * 0.1) + 55, msg, new HashMap<>(1));
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(route, insert, params);
        }
    }

    /**
     * 写P、C数据使用组织
     *
     * @param entity 实体
     * @param msg    进度消息
     */
    private void writeOwnerData(String entity, String msg) {
        MainEntityType dt = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias();
        StringBuilder builder = new StringBuilder();
        // Adds a usage row for each record's own create org unless one already exists. This covers
        // every row of the table, including rows the context query left out.
        builder.append("INSERT INTO ").append(tableName).append("_u(fuseorgid, fdataid) SELECT fcreateorgid as fuseorgid"
                + ", fid as fdataid FROM ").append(tableName).append(" WHERE NOT EXISTS (");
        builder.append("SELECT 1 FROM ").append(tableName).append("_u WHERE ").append(tableName).append("_u.fdataid = ")
                .append(tableName)
                .append(".fid AND ").append(tableName)
                .append("_u.fuseorgid = ")
                .append(tableName).append(".fcreateorgid").append(")");
        DB.execute(route, builder.toString());
        feedbackProgress(97, msg, new HashMap<>(1));
        builder = new StringBuilder();
        // Same NOT EXISTS pattern for registration: a non-assigned row with admin org equal to
        // create org, assign org 0, and the row's own strategy and master id.
        builder.append("INSERT INTO ").append(tableName).append("usereg ")
                .append("(fuseorgid,fdataid,fcreateorgid,fadminorgid,fctrlstrategy,fisassign,fassignorgid,fmasterid) ")
                .append("select fcreateorgid as fuseorgid, fid as fdataid, fcreateorgid, fcreateorgid as fadminorgid")
                .append(",fctrlstrategy, '0', 0, fmasterid from ").append(tableName)
                .append(" where NOT EXISTS(");
        builder.append("SELECT 1 FROM ").append(tableName).append("usereg WHERE ").append(tableName)
                .append("usereg.fdataid = ").append(tableName).append(".fid").append(" AND ").append(tableName)
                .append("usereg.fuseorgid = ").append(tableName).append(".fcreateorgid").append(")");
        DB.execute(route, builder.toString());
        feedbackProgress(99, msg, new HashMap<>(1));
    }

    /**
     * 通知
     * @param success 是否成功
     * @param msg 消息
     */
    private void notification(boolean success, String msg) {
        // Pushes success and message as custom task data, which is how both validation and
        // execution report their outcome.
        Map<String, Object> result = new HashMap<>(1);
        result.put("success", success);
        result.put("msg", msg);
        feedbackCustomdata(result);
    }

    /**
     * 任务执行的上下文数据
     */
    private static class TaskContext {

        /**
         * 连接分隔符
         */
        private static final String DLM = "-";

        /**
         * 实体
         */
        private final String entity;

        /**
         * c、u数组。
         */
        private final Map<Long, LongDynamicArray> cuMap = new HashMap<>(16);

        /**
         * 个别资料下标数组
         */
        private final RoaringBitmap individual = new RoaringBitmap();

        /**
         * bit数据映射表。
         */
        private final Map<Integer, String> dataMap = new HashMap<>(16);

        /**
         * 父组织映射表。
         */
        private final Map<Long, Long> child2parentMap = new HashMap<>(16);

        private TaskContext(String entity) {
            this.entity = entity;
        }

        /**
         * 构建上下文数据
         */
        private void build() {
            // The master id property name differs per entity, so it is resolved first and added to
            // the select list.
            String mIdProp = BaseDataServiceHelper.getMasterIdPropName(this.entity);
            String selectFields = "id,bitindex,srcindex,sourcedata,createorg,ctrlstrategy, " + mIdProp;
            BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(this.entity);
            String billStatusKey = dt.getBillStatus();
            // Bill status is read only when the entity has one stored in the database; otherwise
            // every row counts as passing the status check.
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            if (!isIgnoreStatus) {
                selectFields = selectFields + "," + billStatusKey;
            }
            // Rows with strategy "5" are left out of the query entirely, so they appear in no
            // context map.
            try (DataSet ds = QueryServiceHelper.queryDataSet(TaskContext.class.getName(),
                    this.entity,
                    selectFields,
                    new QFilter[] {
                            new QFilter("ctrlstrategy", "!=", "5")}, null, -1)) {
                ds.forEach(r -> {
                    Long pk = r.getLong("id");
                    Integer index = r.getInteger("bitindex");

                    Long masterId = r.getLong(mIdProp);
                    // 除外资料
                    if (!Objects.equals(pk, masterId)) {
                        this.individual.add(index);
                    }
                    // 全量使用组织
                    Long orgId = r.getLong("createorg");
                    // A row passes only with bill status C unless status is ignored. Only passing
                    // rows with strategy "6" enter cuMap, under their create org.
                    boolean isAudit = isIgnoreStatus || BillStatus.C.name().equals(r.getString(billStatusKey));
                    String strategy = r.getString("ctrlstrategy");
                    if (isAudit && "6".equals(strategy)) {
                        this.cuMap.computeIfAbsent(orgId, k -> new LongDynamicArray()).add(pk);
                    }
                    // bit数据映射表。
                    String srcDataId = r.getString("sourcedata");
                    String srcIndex = r.getString("srcindex");

                    // Stores the row under its bit index. For example, createorg 100, id 200,
                    // master 200, strategy "1", sourcedata 0 and srcindex 0 give
                    // "100-200-200-1-0-0".
                    this.dataMap.put(index,
                            String.join(DLM, orgId.toString(), pk.toString(), masterId.toString(), strategy, srcDataId,
                                    srcIndex));
                });
            }
            // 父组织映射表
            buildOrgRelation();
        }

        /**
         * 父组织映射表
         */
        private void buildOrgRelation() {
            // Only control-unit orgs in the entity's control view are read; null parents and
            // parent 0 are skipped, so top-level orgs get no entry and parent walks end there.
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
            QFilter[] filters = new QFilter[] {
                    new QFilter("view.id", "=", ctrlView.getPkValue()),
                    new QFilter("isctrlunit", "=", Boolean.TRUE)};
            try (DataSet ds = ORM.create().queryDataSet(getClass().getName(), "bos_org_structure",
                    "org.id, parent.id", filters, "")) {
                for (Row row : ds) {
                    Long orgId = row.getLong("org.id");
                    Long pid = row.getLong("parent.id");
                    if (null == orgId || null == pid || 0 == pid) {
                        continue;
                    }
                    this.child2parentMap.put(orgId, pid);
                }
            }
        }

    }

    /**
     * Growable array that stores ids as primitive longs; it only appends and copies out.
     */
    private static class LongDynamicArray {
        private long[] data;
        private int size;

        private static final int INIT_CAPACITY = 10;

        public LongDynamicArray() {
            this.data = new long[INIT_CAPACITY];
            this.size = 0;
        }

        private void add(long value) {
            if (size == data.length) {
                // Grows by half its length each time: 10, 15, 22, 33.
                int newCapacity = data.length + (data.length >> 1);
                data = Arrays.copyOf(data, newCapacity);
            }
            data[size++] = value;
        }

        private long[] toArray() {
            // Returns a copy trimmed to size, so callers never see unused slots or later appends.
            return Arrays.copyOf(data, size);
        }

        private boolean isEmpty() {
            return size == 0;
        }
    }
}
