/*
 * Grants and withdraws organizations' use of base data records of one entity. Each record has an
 * integer bit index, and each organization's usable records are stored as a RoaringBitmap row that
 * the use-relation engines read and write. batchCuAssign walks an organization tree held in
 * assignOrgMap. It collects check results and per-org bit indexes in an AssignContext, substitutes
 * each org's personalized copies for the records, then writes every row in one new transaction.
 * batchAssign handles free assignment in a single flat pass, and batchAssignAdapter splits records
 * by control strategy between the two. All writes run under the entity's unified distributed lock,
 * optionally publish solidify messages, and finish by submitting an asynchronous operation log.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.pojo.AutoIndividualData;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料分配相关
 */
@SdkInternal
public class BaseDataAssignService extends AbstractBaseDataService {
    private static final Log LOGGER = LogFactory.getLog(BaseDataAssignService.class);
    /**
     * 基础资料的appId
     */
    private String appId;
    /**
     * Operating organization written into the cancel-assign log; it stays null until setOpOrgId is
     * called.
     */
    private Long opOrgId;
    /**
     * Property path used to read a record's number. It is "masterid.number" when the entity's
     * master id points at another type, otherwise "number".
     */
    private String numberPro;
    /**
     * 本轮分配时的上级组织
     */
    private Long assignOrgId;
    /**
     * 上级组织及所有下级组织的对应关系
     */
    private Map<Long, Set<Long>> assignOrgMap = new HashMap<>(0);

    /**
     * Personalized records whose source record and source bit index must be repointed.
     * eachAnalysisAbleData fills it during a CU walk, and updateCustomDataSourceInfo writes it
     * inside the save transaction. It lives on the instance, not on the per-call context.
     */
    private List<CustomDataBaseInfo> customDataBaseInfos = new ArrayList<>(0);

    /**
     * An empty entity name is rejected before super.init runs, so every method can rely on entity
     * and the inherited master-id names being set.
     */
    public BaseDataAssignService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
        // This choice is fixed for the instance's lifetime and is used by every query that fills
        // indexNumberMap.
        this.numberPro = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
    }

    /**
     * 批量管控分配基础资料
     *
     * @param dataIds     基础资料id集合
     * @param orgIds      被分配的组织id集合
     * @param assignOrgId 上级组织
     * @return 分配结果集合
     * @throws Exception
     */
    public Map<Long, Map<Long, String>> batchCuAssign(Set<Long> dataIds, Set<Long> orgIds, Long assignOrgId) throws Exception {
        // assignOrgMap must already be set, either through setAssignOrgMap or by
        // batchCuAssignAdapter. An assigning org that is not a parent key yields an empty result
        // with no lock, check or write.
        if (!assignOrgMap.containsKey(assignOrgId)) {
            // 分配的基础资料中无该组织可分配
            return Collections.emptyMap();
        }
        // A missing control view is an error for assignment, whereas cancelAssign treats the same
        // case as a silent no-op.
        final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法找到%1$s对应的控制视图。", "BaseDataAssignService_0", "bos-bd-business",
                    new Object[0]), entity));
        }

        // The context reads the entity's tree, assign-un-detail and version flags once, and every
        // step of this call shares it.
        AssignContext context = new AssignContext(entity);
        this.customDataBaseInfos.clear();

        // assignOnTransaction and executeCancelAssign build the same key, so assignment and
        // cancellation on one entity never interleave. The lock is released in the finally block
        // only after the inner transaction has closed, so the commit happens while the lock is
        // still held.
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            // 上级组织所有子组织
            Set<Long> childOrgIds = assignOrgMap.get(assignOrgId);

            // With versioning on, the method only gathers check results for the whole subtree
            // through cuAssignExt and returns them. No bitmap is written and no log is submitted
            // on this path.
            if (context.enableVersion) {
                ExtActionInfo extActionInfo = getBusinessCheckResult(new ArrayList<>(dataIds),
                        new ArrayList<>(childOrgIds), assignOrgId, context);
                context.assignCheckResMap.putAll(extActionInfo.getData());

                cuAssignExt(new ArrayList<>(dataIds), childOrgIds, context);

                return context.assignCheckResMap;
            }

            // 准备后续逻辑基础数据
            this.prepareAssignData(dataIds, orgIds, context);

            // 子孙组织中可使用的位图信息
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);

            ExtActionInfo extActionInfo = getBusinessCheckResult(new ArrayList<>(dataIds),
                    new ArrayList<>(childOrgIds), assignOrgId, context);
            // When the check or extension vetoes execution, its result map is returned as is.
            // Nothing is written, and the finally block still releases the lock.
            if (!extActionInfo.isExecute()) {
                return extActionInfo.getData();
            }
            context.assignCheckResMap.putAll(extActionInfo.getData());

            // 上级组织对所有子组织分配的数据
            Map<Long, List<Long>> orgDataMap = this.getAbleAssignData(childOrgIds, new ArrayList<>(dataIds), context);

            // 递归子孙组织
            for (Long childOrgId : childOrgIds) {
                List<Long> assignDataIds = orgDataMap.get(childOrgId);
                if (CollectionUtils.isEmpty(assignDataIds)) {
                    continue;
                }
                this.assignEachOrgData(assignDataIds, childOrgId, context);
            }

            // 保存数据, 事务处理
            this.cuAssignOnTransaction(context);
        } finally {
            lock.unlock();
        }

        // 写操作日志
        this.writOpLog(context.assignMap, context.indexNumberMap, assignOrgId);

        return context.assignCheckResMap;
    }

    /**
     * For versioned entities, recursively collects per-level check results down assignOrgMap. At
     * each level the record ids are replaced by that org's personalized copies, and errors are
     * merged into assignCheckResMap keyed by data id and then org. Recursion ends at orgs that
     * have no children or when either list is empty.
     */
    private void cuAssignExt(List<Long> dataIds, Set<Long> orgIds, AssignContext context) {
        if (CollectionUtils.isEmpty(orgIds) || CollectionUtils.isEmpty(dataIds)) {
            return;
        }

        for (Long assignOrgId : orgIds) {
            Set<Long> childOrgIds = assignOrgMap.get(assignOrgId);
            if (CollectionUtils.isEmpty(childOrgIds)) {
                continue;
            }

            // Children are checked against the ids this org actually holds, which are its own
            // personalized copy when one exists and the original id otherwise.
            List<Long> assignIds = this.getAssignDataIds(dataIds, assignOrgId);
            ExtActionInfo info = getBusinessCheckResult(new ArrayList<>(assignIds), new ArrayList<>(childOrgIds), assignOrgId, context);
            if (!CollectionUtils.isEmpty(info.getData())) {
                for (Entry<Long, Map<Long, String>> entry : info.getData().entrySet()) {
                    context.assignCheckResMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16))
                            .putAll(entry.getValue());
                }
            }

            cuAssignExt(assignIds, childOrgIds, context);
        }
    }

    /**
     * 获取当前组织（包括子组织）分配的基础资料ids
     *
     * @param dataIds
     * @param orgId
     * @return
     */
    private List<Long> getAssignDataIds(List<Long> dataIds, Long orgId) {
        // Maps each given id to the id this org uses for it. Example: ids [10, 11] with masters
        // 10→100 and 11→101, and the org created copy 55 of master 100, give [55, 11] in input
        // order.
        Map<Long, Long> id2MstIdMap = new HashMap<>(0);

        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, dataIds)};
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id, " + masterIdPropName,
                filters, "");
        try {
            ds.forEach(row -> id2MstIdMap.put(row.getLong("id"), row.getLong(masterIdPropName)));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // masterId + 创建组织 = 个人化数据id
        filters = new QFilter[]{
                new QFilter(masterIdPropName, QCP.in, id2MstIdMap.values()),
                QFilter.sqlExpress("id", "!=", masterIdFieldName),
                new QFilter("createorg", QCP.equals, orgId),
        };
        Map<Long, Long> individualMap = new HashMap<>(16);
        ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id, " + masterIdPropName, filters, "");
        try {
            // The map is keyed by master id, so if an org holds several copies of one master, the
            // last row read wins.
            ds.forEach(r -> individualMap.put(r.getLong(masterIdPropName), r.getLong("id")));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        List<Long> assignDataIds = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            // An id missing from the first query yields a null master, the lookup returns null,
            // and the original id is kept.
            Long customId = individualMap.get(id2MstIdMap.get(dataId));
            if (null == customId) {
                assignDataIds.add(dataId);
            } else {
                assignDataIds.add(customId);
            }
        }

        return assignDataIds;
    }

    /**
     * 事务逻辑
     */
    private void cuAssignOnTransaction(AssignContext context) {
        // An empty assignMap skips the transaction entirely, including the source-repointing
        // update for personalized records.
        if (context.assignMap.isEmpty()) {
            return;
        }
        // requiresNew runs the writes in their own transaction. Any exception marks it for
        // rollback, is logged, and is rethrown as a KDBizException with a localized message, so
        // callers never see a partial save.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // In async-record mode the solidify messages are built while the rows are merged,
                // and they are published inside the same transaction after the writes.
                if (asyncRecord()) {
                    // 插入或更新 t_cr_xxUseRel
                    BaseDataSolidifyMessageDTO messageDto = saveOrUpdateRelBitOnAsyncRecord(context);
                    // 更新个性化资料来源
                    updateCustomDataSourceInfo(context);
                    // 调用消息队列
                    publish(messageDto);
                } else {
                    // 插入或更新 t_cr_xxUseRel
                    saveOrUpdateRelBit(context);
                    // 更新个性化资料来源
                    updateCustomDataSourceInfo(context);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("分配失败.", e);
                String msg = ResManager.loadKDString("分配数据失败，请联系管理员。", "BaseDataAssignService_7", "bos-bd-business", new Object[0]);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * 数据中心记录固化信息
     */
    private BaseDataSolidifyMessageDTO saveOrUpdateRelBitOnAsyncRecord(AssignContext context) throws Exception {
        // Merges each org's new indexes into its stored row and also builds add and delete
        // messages. Example: stored {1,2}, new {2,3}, delete {1}. The increment is {3}, which
        // becomes an add message, the row becomes {1,2,3}, then {2,3}, and {1} becomes a delete
        // message.
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine
                .getRelBitMapByOrgIds(context.assignMap.keySet(), entity);

        List<BaseDataUseRelBit> newBitRelList = new ArrayList<>(context.assignMap.size());
        final BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(context.assignMap.size());
        for (Entry<Long, RoaringBitmap> entry : context.assignMap.entrySet()) {
            Long orgId = entry.getKey();
            final BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
            RoaringBitmap value = entry.getValue();
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(orgId);

            if (null == useRelBit) {
                // assign new
                BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
                // Cloning keeps the context bitmap separate from the object handed to the insert
                // list.
                RoaringBitmap newBit = value.clone();
                newBit.runOptimize();
                bitRel.setBit(newBit);
                bitRel.setOrgId(orgId);
                newBitRelList.add(bitRel);
                message.add(createAddSolidifyMessage(newBit));
                messageDto.add(message);
            } else {
                RoaringBitmap bit = useRelBit.getBit();
                RoaringBitmap incrBit = value.clone();
                incrBit.runOptimize();

                // 固化变更信息
                incrBit.andNot(bit);
                if (!incrBit.isEmpty()) {
                    incrBit.runOptimize();
                    message.add(createAddSolidifyMessage(incrBit));
                }

                bit.or(incrBit);

                // These are indexes of other records sharing a master, which collectAssignIndex
                // found already set for the org. They are removed so the org keeps one record per
                // master.
                Set<Integer> deleteIndexes = context.deleteBitMap.get(orgId);
                if (!CollectionUtils.isEmpty(deleteIndexes)) {
                    RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deleteIndexes));
                    deleteBit.runOptimize();
                    bit.andNot(deleteBit);
                    bit.runOptimize();

                    // 固化变更信息
                    message.add(createDelSolidifyMessage(deleteBit));
                }

                messageDto.add(message);
            }
        }

        // Existing rows are updated through the same objects whose bitmaps were mutated in place
        // above, then new rows are inserted.
        BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), entity);
        BaseDataUseRelUpdateEngine.insert(newBitRelList, entity);

        return messageDto;
    }

    /**
     * 保存分配关系
     */
    private void saveOrUpdateRelBit(AssignContext context) throws Exception {
        // Same merge as the async variant but without building messages. It ORs the full new value
        // and then removes the indexes from deleteBitMap.
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine
                .getRelBitMapByOrgIds(context.assignMap.keySet(), entity);

        List<BaseDataUseRelBit> newBitRelList = new ArrayList<>(context.assignMap.size());
        for (Entry<Long, RoaringBitmap> entry : context.assignMap.entrySet()) {
            Long orgId = entry.getKey();
            RoaringBitmap value = entry.getValue();
            BaseDataUseRelBit useRelBit = dataUseRelBitMap.get(orgId);

            if (null == useRelBit) {
                // assign new
                BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
                RoaringBitmap newBit = value.clone();
                newBit.runOptimize();
                bitRel.setBit(newBit);
                bitRel.setOrgId(orgId);
                newBitRelList.add(bitRel);
            } else {
                RoaringBitmap bit = useRelBit.getBit();
                RoaringBitmap incrBit = value.clone();
                incrBit.runOptimize();

                bit.or(incrBit);

                Set<Integer> deleteIndexes = context.deleteBitMap.get(orgId);
                if (!CollectionUtils.isEmpty(deleteIndexes)) {
                    RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(deleteIndexes));
                    deleteBit.runOptimize();
                    bit.andNot(deleteBit);
                }
                bit.runOptimize();
            }
        }

        BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), entity);
        BaseDataUseRelUpdateEngine.insert(newBitRelList, entity);
    }

    /**
     * 更新个性化资料来源
     *
     * @param context
     */
    private void updateCustomDataSourceInfo(AssignContext context) {
        // Versioned entities never repoint sources, and an empty list means no personalized record
        // was chosen in place of its source during this walk.
        if (CollectionUtils.isEmpty(this.customDataBaseInfos) || context.enableVersion) {
            // 没有自动分裂更新个性化基础数据的话，不用往下走
            return;
        }

        IDataEntityType entityType = ORM.create().getDataEntityType(entity);
        String tableName = entityType.getAlias();
        // The table comes from the entity type's alias and the route from its DB route key.
        // Parameter order in each row must match the placeholders: source id, source bit index,
        // record id.
        String updateSql = String.format("update %s set fsourcedataid = ?, fsourcebitindex = ? where fid = ?;",
                tableName);

        List<Object[]> params = new ArrayList<>(this.customDataBaseInfos.size());
        for (CustomDataBaseInfo info : this.customDataBaseInfos) {
            Object[] param = {info.getSourceId(), info.getSourceIndex(), info.getId()};
            params.add(param);
        }
        DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), updateSql, params);
    }

    /**
     * 根据分配的基础资料ids 设置父子基础资料关系，基础资料编码与bitIndex的关系，基础资料数据与创建组织关系，
     * bitIndex和sourcedata的关系，原始数据masterid和分配数据masterid的关系
     *
     * @param dataIds
     */
    private void prepareAssignData(Set<Long> dataIds, Set<Long> orgIds, AssignContext context) {
        // Loads the selected records and then their personalized copies, filling the id, master,
        // bit-index and number maps in the context. Parent ids are read only for assign-un-detail
        // entities, where auto-individualization needs the ancestor chain.
        Set<String> selectFields = new HashSet<>(Arrays.asList("id", masterIdPropName, "bitindex", numberPro));
        if (context.isAssignUnDetail) {
            selectFields.add("parent");
        }
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, String.join(",", selectFields),
                new QFilter[]{new QFilter("id", QCP.in, dataIds)});

        for (DynamicObject baseData : collection) {
            Long id = baseData.getLong("id");
            context.idToMasterIdMap.put(id, baseData.getLong(masterIdPropName));
            int index = baseData.getInt("bitindex");
            context.id2BitIndexMap.put(id, index);
            // One master can own several bit indexes, namely the original plus each org's copy.
            // collectAssignIndex uses this set to find an index that must be unset once the org
            // switches copies.
            context.mstId2IndexMap.computeIfAbsent(baseData.getLong(masterIdPropName),
                    k -> new HashSet<>(1)).add(index);
            context.indexNumberMap.put(index, baseData.getString(numberPro));
            if (!context.isAssignUnDetail) {
                continue;
            }
            long pid = baseData.getLong("parent");
            // A parent of 0 marks a root record, which gets no entry in child2ParentRel.
            if (0L != pid) {
                context.child2ParentRel.put(id, pid);
            }
        }

        // The field set is reused and extended because the copy query also needs the creating org,
        // the source record and the control strategy.
        selectFields.addAll(Arrays.asList("createorg", "sourcedata", "ctrlstrategy"));
        // No createorg filter is added here, so copies from every org are loaded. Only those whose
        // creator is one of orgIds go into orgMstIdMap.
        this.prepareAssignData(orgIds, context, selectFields, context.idToMasterIdMap.values(), null);
    }

    /**
     * 根据分配的基础资料ids 设置父子基础资料关系，基础资料编码与bitIndex的关系，基础资料数据与创建组织关系，
     * bitIndex和sourcedata的关系，原始数据masterid和分配数据masterid的关系
     *
     * @param orgIds
     * @param selectFields
     * @param masterIds
     */
    private void prepareAssignData(Set<Long> orgIds, AssignContext context, Set<String> selectFields,
                                   Collection<Long> masterIds, QFilter customFilter) {
        // 相关个性化数据
        QFilter[] filters = new QFilter[]{
                customFilter,
                new QFilter(masterIdPropName, QCP.in, masterIds),
                QFilter.sqlExpress("id", "!=", masterIdFieldName),
        };

        // Filters on the given masters and excludes the master rows themselves, so only
        // personalized copies come back. customFilter narrows the rows further when the caller
        // passes one.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entity, String.join(",", selectFields),
                filters);

        for (DynamicObject baseData : dynamicObjects) {
            Long id = baseData.getLong("id");
            int bitIndex = baseData.getInt("bitindex");
            context.id2BitIndexMap.put(id, bitIndex);
            context.idToMasterIdMap.put(id, baseData.getLong(masterIdPropName));
            context.idToSourceIdMap.put(id, baseData.getLong("sourcedata"));
            Long masterId = baseData.getLong(masterIdPropName);
            Long orgId = baseData.getLong("createorg");
            // orgMstIdMap holds one copy id per org and master, and a later row for the same pair
            // replaces the earlier one.
            if (orgIds.contains(orgId)) {
                context.orgMstIdMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(masterId, id);
            }
            context.mstId2IndexMap.computeIfAbsent(masterId, k -> new HashSet<>(1)).add(bitIndex);
            // Copies whose strategy is not "1" are marked so that eachAnalysisAbleData stops
            // handing that master down through this org.
            if (!"1".equals(baseData.getString("ctrlstrategy"))) {
                context.notGraduallyDataIds.add(id);
            }
            if (context.isAssignUnDetail) {
                long pid = baseData.getLong("parent");
                if (0L != pid) {
                    context.child2ParentRel.put(id, pid);
                }
            }

            context.indexNumberMap.put(bitIndex, baseData.getString(numberPro));
        }
    }

    /**
     * 为上级组织分配基础资料自动为子组织分配基础资料ids
     *
     * @param childOrgIds
     * @param dataIds
     * @return 返回上级组织对应的为所有子组织分配的基础资料ids
     * @throws Exception
     */
    private Map<Long, List<Long>> getAbleAssignData(Set<Long> childOrgIds, List<Long> dataIds,
                                                    AssignContext context) throws Exception {
        // Returns org id → ids to grant to that org. An empty list of orgs or ids gives an empty
        // map before any query is run.
        if (CollectionUtils.isEmpty(childOrgIds) || CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyMap();
        }

        // This runs before the loop so the children's personalized copies and use rows are in the
        // context when each pair is analysed.
        this.beforeAbleAssignData(childOrgIds, context, dataIds);

        // 上级组织对所有子组织分配的数据
        Map<Long, List<Long>> orgDataMap = new HashMap<>(childOrgIds.size());
        for (Long dataId : dataIds) {
            // parentDataIds is [dataId, parent, grandparent, ...]. It is built only in the
            // non-versioned assign-un-detail case and is empty otherwise.
            List<Long> parentDataIds = Collections.emptyList();
            if (context.isAssignUnDetail && !context.enableVersion) {
                parentDataIds = context.getParentDataIds(dataId);
            }
            for (Long childOrgId : childOrgIds) {
                if (context.enableVersion) {
                    // 带版本按旧逻辑走
                    eachAnalysisAbleData(context, orgDataMap, dataId, childOrgId);
                } else {
                    eachAnalysisAbleData(context, orgDataMap, dataId, parentDataIds, childOrgId);
                }
            }
        }

        return orgDataMap;
    }

    /**
     * Loads personalized copies created by the child orgs for the masters of dataIds, plus the
     * children's use rows. Without them eachAnalysisAbleData could not substitute copies or detect
     * stale indexes at this level.
     */
    private void beforeAbleAssignData(Set<Long> childOrgIds, AssignContext context, List<Long> dataIds) throws Exception {
        if (!context.isAssignUnDetail || context.enableVersion) {
            // 非明细树型资料，不进行后续处理
            return;
        }
        // Ids absent from idToMasterIdMap are skipped rather than queried.
        List<Long> masterIds = new ArrayList<>(dataIds.size());
        for (Long dataId : dataIds) {
            Long masterId = context.idToMasterIdMap.get(dataId);
            if (null != masterId) {
                masterIds.add(masterId);
            }
        }

        List<String> fields = Arrays.asList("id", masterIdPropName, "bitindex", numberPro, "createorg", "sourcedata",
                "ctrlstrategy");
        Set<String> selectFields = new HashSet<>(fields);
        if (context.isAssignUnDetail) {
            selectFields.add("parent");
        }
        QFilter filter = new QFilter("createorg", QCP.in, childOrgIds);
        prepareAssignData(childOrgIds, context, selectFields, masterIds, filter);

        // putAll replaces any entries already held for these children with freshly read rows,
        // while keeping rows for other orgs.
        if (null == context.useRelBitMap) {
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(childOrgIds, entity);
        } else {
            context.useRelBitMap.putAll(BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(childOrgIds, entity));
        }
    }

    /**
     * 自动分配（第一层全局控制，第二层：通过data循环递归获取可用数据）
     *
     * @param context        上下文参数
     * @param orgDataMap     组织可分配的数据
     * @param dataId         当前分配的基础资料id
     * @param parentDataIds  所有上级分配的基础资料id
     * @param orgId          当前要自动分配的组织id
     */
    private void eachAnalysisAbleData(AssignContext context, Map<Long, List<Long>> orgDataMap, Long dataId,
                                      List<Long> parentDataIds, Long orgId) throws Exception {
        // Decides what one child org receives for one record. A pair that failed the business
        // check is skipped, so the org and its subtree get nothing for this record.
        Map<Long, String> org2MsgMap = context.assignCheckResMap.get(dataId);
        if (!CollectionUtils.isEmpty(org2MsgMap) && org2MsgMap.containsKey(orgId)) {
            // 该基础数据在业务校验中不通过
            return;
        }

        // masterId2IdMap may be null when the org created no copies, and the empty checks below
        // treat null and empty alike.
        Map<Long, Long> masterId2IdMap = context.orgMstIdMap.get(orgId);
        // For assign-un-detail trees, ancestors below the topmost ancestor the org already
        // personalized may need copies created in this org. The service reports whether any were
        // created, and only then are the new ids registered in the context.
        if (context.isAssignUnDetail) {
            ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData = this.getAutoIndividualizeData(context, parentDataIds, masterId2IdMap);
            boolean hasAutoIndividual = context.autoIndividual(autoIndividualizeData, orgId);
            if (hasAutoIndividual) {
                this.afterAutoIndividual(autoIndividualizeData, orgId, context);
            }
        }

        Long masterId = context.idToMasterIdMap.get(dataId);
        if (!CollectionUtils.isEmpty(masterId2IdMap) && masterId2IdMap.containsKey(masterId)) {
            // 该组织下已有个性化数据
            Long customDataId = masterId2IdMap.get(masterId);
            // A copy under a non-gradual strategy is neither granted here nor handed to this org's
            // children, so the walk stops for this master in this subtree.
            if (context.notGraduallyDataIds.contains(customDataId)) {
                // 已被手动分配为个性化数据，无需子节点再继续分配
                return;
            }
            // The child receives its own copy instead of the parent's record, so the copy's bit
            // index is set and the copy id is what flows on to the grandchildren.
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size()))
                    .add(customDataId);
            collectAssignIndex(context, customDataId, orgId, masterId);

            // 先在分配逻辑里记录下个性化对应的参照id，后面单独更新该参照关系
            Long sourceId = context.idToSourceIdMap.get(customDataId);
            Integer bitIndex = context.id2BitIndexMap.get(dataId);
            if (!dataId.equals(sourceId) && null != bitIndex) {
                customDataBaseInfos.add(new CustomDataBaseInfo(customDataId, dataId, bitIndex));
            }
        } else {
            // Without a copy in this org the record itself is granted, and collectAssignIndex may
            // still unset another index of the same master.
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size()))
                    .add(dataId);
            collectAssignIndex(context, dataId, orgId, masterId);
        }
    }

    /**
     * 自动分配（带版本数据逻辑）
     *
     * @param context
     * @param orgDataMap
     * @param dataId
     * @param orgId
     */
    private void eachAnalysisAbleData(AssignContext context, Map<Long, List<Long>> orgDataMap,
                                      Long dataId, Long orgId) {
        // Versioned variant: grants the record as is, with no copy substitution and no stale-index
        // removal, only skipping pairs that failed the check.
        Map<Long, String> org2MsgMap = context.assignCheckResMap.get(dataId);
        if (!CollectionUtils.isEmpty(org2MsgMap) && org2MsgMap.containsKey(orgId)) {
            // 该基础数据在业务校验中不通过
            return;
        }
        orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>(context.id2BitIndexMap.size())).add(dataId);
        Integer bitIndex = context.id2BitIndexMap.get(dataId);
        if (bitIndex != null) {
            context.assignMap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(bitIndex);
        }
    }

    /**
     * 自动划分后，操作对应的信息
     *
     * @param autoIndividualizeData
     * @param orgId
     */
    private void afterAutoIndividual(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData, Long orgId,
                                     AssignContext context) throws Exception {
        // Registers copies created by auto-individualization in every context map, so later
        // records and the grandchildren's analysis treat them like copies loaded from the
        // database. Entries not flagged isUpdateHierarchy are ignored.
        for (Entry<Long, AutoIndividualData> entry : autoIndividualizeData.entrySet()) {
            AutoIndividualData value = entry.getValue();
            if (!value.isUpdateHierarchy()) {
                continue;
            }
            Long individualId = value.getIndividualId();
            Integer bitIndex = value.getBitIndex();
            Long masterId = entry.getKey();
            context.id2BitIndexMap.put(individualId, bitIndex);
            context.idToMasterIdMap.put(individualId, masterId);
            context.idToSourceIdMap.put(individualId, value.getSrcId());
            context.orgMstIdMap.computeIfAbsent(orgId, k -> new HashMap<>(16)).put(masterId, individualId);
            context.mstId2IndexMap.computeIfAbsent(masterId, k -> new HashSet<>(1)).add(bitIndex);
            if (!value.isGraduallyStrategy()) {
                context.notGraduallyDataIds.add(individualId);
            }
            context.child2ParentRel.put(individualId, value.getParentId());
            context.indexNumberMap.put(bitIndex, value.getNumber());
        }
        // The org's use row is read again so collectAssignIndex works from the row as stored after
        // individualization.
        if (null == context.useRelBitMap) {
            context.useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId), entity);
        } else {
            context.useRelBitMap.putAll(BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(Collections.singleton(orgId),
                    entity));
        }
    }

    /**
     * 获取自动分裂的映射关系
     *
     * @param context
     * @param dataIds
     * @param masterId2IdMap
     * @return
     */
    private ListOrderedMap<Long, AutoIndividualData> getAutoIndividualizeData(AssignContext context, List<Long> dataIds,
                                                                              Map<Long, Long> masterId2IdMap) {
        // Walks the ancestor chain from the top ancestor down to the record. Nothing is recorded
        // until the first ancestor the org has a copy of, and from there every level is recorded
        // keyed by master id, in top-down insertion order.
        if (!context.isAssignUnDetail || CollectionUtils.isEmpty(masterId2IdMap) || dataIds.isEmpty()) {
            return new ListOrderedMap<>();
        }

        ListOrderedMap<Long, AutoIndividualData> autoIndividualizeMap = new ListOrderedMap<>();
        boolean isIndividualize = false;

        // Example: chain [d, p, g] where only g has a copy c in the org gives g→(null, c, true),
        // then p→(p, null, false) and d→(d, null, false). A chain with no copies gives an empty
        // map.
        for (int i = dataIds.size() - 1; i >= 0; i--) {
            Long parentDataId = dataIds.get(i);
            Long masterId = context.idToMasterIdMap.get(parentDataId);
            Long individualId = masterId2IdMap.get(masterId);
            boolean hasIndividualizeData = null != individualId;

            if (isIndividualize) {
                if (!hasIndividualizeData) {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(parentDataId, null, false));
                } else {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(null, individualId, true));
                }
            } else {
                isIndividualize = hasIndividualizeData;
                if (isIndividualize) {
                    autoIndividualizeMap.put(masterId, new AutoIndividualData(null, individualId, true));
                }
            }
        }
        return autoIndividualizeMap;
    }

    /**
     * 收集需要分配的 bitindex 及 需要去除分配的 bitindex
     *
     * @param context
     * @param dataId    通过dataId找到对应的bitIndex
     * @param orgId
     * @param masterId
     */
    private void collectAssignIndex(AssignContext context, Long dataId, Long orgId, Long masterId) {
        // Adds the record's index to the org's grant set. If the org's stored row already holds
        // another index of the same master, that index is queued for removal. Example: master
        // indexes {5, 9}, granting 9 while the row has 5, queues 5.
        Integer bitIndex = context.id2BitIndexMap.get(dataId);
        if (bitIndex != null) {
            context.assignMap.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(bitIndex);
        }

        // An org with no stored row has nothing to remove, because its row will be created from
        // assignMap alone.
        BaseDataUseRelBit useRelBit = context.useRelBitMap.get(orgId);
        if (null == useRelBit) {
            return;
        }
        Set<Integer> indexes = context.mstId2IndexMap.get(masterId);
        RoaringBitmap bit = useRelBit.getBit();
        for (Integer index : indexes) {
            if (bit.contains(index) && !index.equals(bitIndex)) {
                context.deleteBitMap.computeIfAbsent(orgId, k -> new HashSet<>(1)).add(index);
                // masterId... -> id下的个性化数据只保留一份,所以找到一条即可退出
                break;
            }
        }
    }

    /**
     * 递归上级组织下的所有子组织
     *
     * @param dataIds
     * @param orgId
     * @param context
     * @throws Exception
     */
    private void assignEachOrgData(List<Long> dataIds, Long orgId, AssignContext context) throws Exception {
        Set<Long> childOrgIds = assignOrgMap.get(orgId);
        if (CollectionUtils.isEmpty(childOrgIds)) {
            // 当前组织为叶子组织,停止向下递归
            return;
        }
        ExtActionInfo extActionInfo = getBusinessCheckResult(new ArrayList<>(dataIds),
                new ArrayList<>(childOrgIds), orgId, context);
        if (!extActionInfo.isExecute()) {
            return;
        }
        Map<Long, Map<Long, String>> businessCheckResult = extActionInfo.getData();
        if (!CollectionUtils.isEmpty(businessCheckResult)) {
            for (Entry<Long, Map<Long, String>> entry : businessCheckResult.entrySet()) {
                context.assignCheckResMap.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16))
                        .putAll(entry.getValue());
            }
        }

        // 按照子组织维度 - 为子组织自动分配的自由基础资料ids
        Map<Long, List<Long>> ableAssignData = this.getAbleAssignData(childOrgIds, dataIds, context);

        // 递归本级组织下的所有子组织
        for (Long childOrgId : childOrgIds) {
            List<Long> assignDataIds = ableAssignData.get(childOrgId);
            if (CollectionUtils.isEmpty(assignDataIds)) {
                continue;
            }
            assignEachOrgData(assignDataIds, childOrgId, context);
        }
    }

    /**
     * 自由分配基础资料（非CU逻辑）
     *
     * @param dataIds 基础资料ids
     * @param orgIds  组织ids
     * @return 校验结果
     * @throws Exception
     */
    public Map<Long, Map<Long, String>> batchAssign(List<Long> dataIds, List<Long> orgIds) throws Exception {
        // Free assignment: grants every record directly to each listed org in one flat pass,
        // without walking the org tree. assignOrgId must be set beforehand if the check and the
        // log should carry an assigning org; otherwise they get null.
        final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法找到%1$s对应的控制视图。", "BaseDataAssignService_0", "bos-bd-business",
                    new Object[0]), entity));
        }

        // A fresh context is built only to supply the tree flag to the check. None of its maps are
        // used afterwards.
        ExtActionInfo extActionInfo = this.getBusinessCheckResult(dataIds, orgIds, this.assignOrgId,
                new AssignContext(this.entity));
        if (!extActionInfo.isExecute()) {
            return extActionInfo.getData();
        }

        Map<Long, RoaringBitmap> excludeIndexes = new HashMap<>(orgIds.size());
        Map<Long, RoaringBitmap> invIndexes = new HashMap<>(orgIds.size());
        boolean isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
        Map<Long, Set<Long>> personalizedMap = new HashMap<>(orgIds.size());

        // 查询已有分配 & 剔除已有分配
        // 有版本控制的，存在手动分配，有需要分配多个同主数据不同版本的情况：直接分配,不剔除已有分配
        boolean enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(this.entity);
        // For non-versioned entities, an org that created its own copy keeps the copy's index and
        // drops the source index. Example: data indexes {1,2} and a copy in org A with srcindex 2
        // and bitindex 7 give A {1,7}.
        if (!enableVersion) {
            // masterId + 创建组织 = 个人化数据id
            QFilter[] filters = new QFilter[]{
                    new QFilter("createorg", QCP.in, orgIds),
                    new QFilter(this.masterIdPropName, "in", dataIds),
                    QFilter.sqlExpress("id", "!=", this.masterIdFieldName),
            };
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(this.entity,
                    "sourcedata, createorg, srcindex, bitindex", filters);
            for (DynamicObject baseData : dynamicObjects) {
                Long orgId = baseData.getLong("createorg");
                excludeIndexes.computeIfAbsent(orgId, k -> new RoaringBitmap())
                        .add(baseData.getInt("srcindex"));
                invIndexes.computeIfAbsent(orgId, k -> new RoaringBitmap())
                        .add(baseData.getInt("bitindex"));

                // Only tree assign-un-detail entities need the copy sources, which feed
                // autoIndividualOnFreeStrategy.
                if (isAssignUnDetail) {
                    personalizedMap.computeIfAbsent(orgId, k -> new HashSet<>(10))
                            .add(baseData.getLong("sourcedata"));
                }
            }
        }

        // 业务校验不通过的不允许分配
        Map<Long, Integer> idToBitIndexMap = getBaseDataId2BitIndexMap(dataIds, entity);
        Map<Long, Set<Long>> notPassedMap = new HashMap<>(16);
        Map<Long, Map<Long, String>> assignCheckResMap = extActionInfo.getData();
        // Each failed (record, org) pair adds the record's index to that org's exclusions. Ids
        // without a bit index, or with no org entries, are skipped.
        for (Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
            Long dataId = entry.getKey();
            Integer index = idToBitIndexMap.get(dataId);
            Map<Long, String> assignCheckOrgMap = entry.getValue();
            if (null == index || CollectionUtils.isEmpty(assignCheckOrgMap)) {
                continue;
            }
            for (Long orgId : assignCheckOrgMap.keySet()) {
                excludeIndexes.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(index);
                notPassedMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
            }
        }

        // 自动分配时动态分裂
        if (isAssignUnDetail && !enableVersion) {
            // 生成签出数据或个性化
            TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entity);
            // The returned org → index lists are ORed into the exclusions, so those indexes are
            // not granted to those orgs.
            Map<Long, List<Integer>> excludeData = service.autoIndividualOnFreeStrategy(dataIds, personalizedMap,
                    notPassedMap);
            if (!CollectionUtils.isEmpty(excludeData)) {
                excludeData.forEach(
                        (key, value) -> excludeIndexes.computeIfAbsent(key, k -> new RoaringBitmap())
                                .or(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(value))));
            }
        }

        // 分配的bit
        RoaringBitmap commonBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(idToBitIndexMap.values()));
        commonBit.runOptimize();

        assignOnTransaction(commonBit, orgIds, excludeIndexes, invIndexes);

        // 写操作日志
        this.writOpLog(Collections.emptyMap(), Collections.emptyMap(), this.assignOrgId);

        return assignCheckResMap;
    }

    /**
     * For each org, the result is the shared bits plus the org's copies, minus its exclusions, and
     * it either creates a new row or is merged into the stored one. The lock is taken before the
     * transaction opens and released after it closes, so the commit happens under the lock.
     */
    private void assignOnTransaction(RoaringBitmap commonBit, List<Long> orgIds,
                                     Map<Long, RoaringBitmap> excludeIndexes, Map<Long, RoaringBitmap> invIndexes) {
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                boolean asyncRecord = asyncRecord();
                BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
                List<BaseDataUseRelBit> insertList = new ArrayList<>(10);
                Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds,
                        entity);
                orgIds.forEach(orgId -> {
                    // Cloning keeps commonBit unchanged for the next org.
                    RoaringBitmap incBit = commonBit.clone();
                    RoaringBitmap invBit = invIndexes.get(orgId);
                    if (null != invBit) {
                        // 找到该组织下可使用的自由数据
                        incBit.or(invBit);
                    }

                    RoaringBitmap excludeBit = excludeIndexes.get(orgId);
                    boolean rm = null != excludeBit && !excludeBit.isEmpty();
                    if (rm) {
                        // 减去不通过的数据
                        incBit.andNot(excludeBit);
                    }

                    BaseDataUseRelBit bitRel = dataUseRelBitMap.get(orgId);
                    // A new row simply never contains the excluded indexes, so no delete message
                    // is needed for it.
                    if (null == bitRel) {
                        bitRel = new BaseDataUseRelBit();
                        bitRel.setOrgId(orgId);
                        bitRel.setBit(incBit);
                        insertList.add(bitRel);

                        if (asyncRecord) {
                            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
                            message.add(createAddSolidifyMessage(incBit));
                            messageDto.add(message);
                        }
                    } else {
                        RoaringBitmap bit = bitRel.getBit();
                        if (asyncRecord) {
                            // 固化变更信息
                            incBit.andNot(bit);
                            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
                            if (!incBit.isEmpty()) {
                                message.add(createAddSolidifyMessage(incBit));
                            }

                            if (rm) {
                                // Narrowing the exclusions to bits actually set means the delete
                                // message lists only real removals. This mutates the bitmap held
                                // in excludeIndexes.
                                excludeBit.and(bit);
                                if (!excludeBit.isEmpty()) {
                                    message.add(createDelSolidifyMessage(excludeBit));
                                }
                            }
                            messageDto.add(message);
                        }

                        if (!incBit.isEmpty()) {
                            bit.or(incBit);
                        }
                        if (rm && !excludeBit.isEmpty()) {
                            bit.andNot(excludeBit);
                        }
                    }
                });

                // Updates go through the same row objects mutated in the loop, and new rows are
                // inserted afterwards. Publishing happens only in async-record mode.
                BaseDataUseRelUpdateEngine.update(dataUseRelBitMap.values(), entity);
                BaseDataUseRelUpdateEngine.insert(insertList, entity);

                if (asyncRecord) {
                    // 调用消息队列
                    publish(messageDto);
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("分配失败.", e);
                String msg = ResManager.loadKDString("分配数据失败，请联系管理员。", "BaseDataAssignService_7", "bos-bd-business",
                        new Object[0]);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Combines the control plugin's check, the sub-extension's before-assign hook and, for tree
     * entities, propagation to descendants into one data id → org → message map. This map is the
     * one held by the returned ExtActionInfo. isExecute comes only from the extension.
     */
    private ExtActionInfo getBusinessCheckResult(List<Long> dataIds, List<Long> orgIds, Long exeAssignOrg,
                                                 AssignContext context) {
        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        IBaseDataCtrlPlugin baseDataCtrlPlugin = getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin != null) {
            // The detailed check wins. When it returns nothing, the plain check is converted with
            // empty messages.
            Map<Long, Map<Long, String>> map = baseDataCtrlPlugin.assignCheckWithDetail(dataIds, orgIds);
            if (!CollectionUtils.isEmpty(map)) {
                assignCheckResMap = map;
            } else {
                convertMapWithErrorMsg(dataIds, orgIds, assignCheckResMap, baseDataCtrlPlugin);
            }
        }
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(this.entity);
        // The extension's data map is mutated in place below, so the merged plugin failures travel
        // with the returned info.
        ExtActionInfo extActionInfo = ext.handleBeforeAssign(this.entity, exeAssignOrg, dataIds, orgIds);
        Map<Long, Map<Long, String>> data = extActionInfo.getData();

        for (Entry<Long, Map<Long, String>> entry : assignCheckResMap.entrySet()) {
            // The method-reference receiver is evaluated before ifPresent runs, so a key whose
            // value is null still gets an empty entry.
            Optional.ofNullable(entry.getValue()).ifPresent(
                    data.computeIfAbsent(entry.getKey(), k -> new HashMap<>(16))::putAll);
        }

        // Non-tree entities, or no failures at all, return without building the tree.
        if (!context.isTreeType || data.isEmpty()) {
            return extActionInfo;
        }

        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entity);
        List<TreeNode> treeNodes = service.buildTreeNodesById(dataIds);
        if (treeNodes.isEmpty()) {
            return extActionInfo;
        }
        String msg = ResManager.loadKDString("上级资料不能分配，当前资料也不能分配。", "BaseDataAssignService_8", "bos-bd-business",
                new Object[0]);

        Map<Long, Map<Long, String>> childMap = new HashMap<>(16);
        // A failed record blocks all of its descendants for the same orgs. Example: parent P fails
        // for org A with children C1 and C2, so C1 and C2 get A mapped to the "parent cannot be
        // assigned" message.
        for (Entry<Long, Map<Long, String>> entry : data.entrySet()) {
            List<Long> childDataIds = getChildDataIds(entry.getKey(), treeNodes);
            Map<Long, String> value = entry.getValue();
            if (childDataIds.isEmpty() || null == value || value.isEmpty()) {
                continue;
            }

            value.keySet().forEach(
                    orgId -> childDataIds.forEach(
                            id -> childMap.computeIfAbsent(id, k -> new HashMap<>(16)).put(orgId, msg)));
        }

        if (childMap.isEmpty()) {
            return extActionInfo;
        }

        // Inherited messages are merged into existing entries, overwriting a descendant's own
        // message for the same org.
        for (Entry<Long, Map<Long, String>> entry : childMap.entrySet()) {
            Map<Long, String> errorMap = data.get(entry.getKey());
            if (null == errorMap) {
                data.put(entry.getKey(), entry.getValue());
            } else {
                errorMap.putAll(entry.getValue());
            }
        }

        return extActionInfo;
    }

    /**
     * 根据父级id获取所有子级id
     *
     * @param dataId
     * @param treeNodes
     * @return
     */
    private List<Long> getChildDataIds(Long dataId, List<TreeNode> treeNodes) {
        List<Long> dataIds = new ArrayList<>(10);
        for (TreeNode treeNode : treeNodes) {
            TreeNode node = treeNode.getTreeNode(dataId.toString(), 50);
            if (null == node) {
                continue;
            }
            collectIds(node.getChildren(), dataIds);
            break;
        }
        return dataIds;
    }

    /**
     * Pre-order depth-first collection. Node ids are strings that are parsed back to Long.
     */
    private void collectIds(List<TreeNode> nodes, List<Long> dataIds) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (TreeNode child : nodes) {
            dataIds.add(Long.valueOf(child.getId()));
            collectIds(child.getChildren(), dataIds);
        }
    }

    /**
     * 取消分配，删除bitindex
     *
     * @param useOrg2DataMap 组织分配的数据
     * @throws Exception
     */
    public void cancelAssign(Map<Long, Set<Long>> useOrg2DataMap) throws Exception {
        // Removes records' bit indexes from orgs' stored rows. Empty input or a missing control
        // view return quietly.
        if (CollectionUtils.isEmpty(useOrg2DataMap)) {
            return;
        }
        final DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        Set<Long> dataIds = new HashSet<>(16);
        useOrg2DataMap.values().forEach(dataIds::addAll);
        // Every id in the map values needs a bit index, because executeCancelAssign unboxes each
        // lookup.
        Map<Long, Integer> id2IndexMap = getBaseDataId2BitIndexMap(dataIds, entity);
        this.executeCancelAssign(useOrg2DataMap, id2IndexMap, useOrg2DataMap.keySet());
    }

    private void executeCancelAssign(Map<Long, Set<Long>> useOrg2DataMap, Map<Long, Integer> id2IndexMap,
                                     Set<Long> orgIds) throws Exception {
        Map<Long, List<Integer>> rel = new HashMap<>(useOrg2DataMap.size());
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            boolean asyncRecord = asyncRecord();
            BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
            Map<Long, BaseDataUseRelBit> dataUseRelBit = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
            // Each org's selected ids become a bitmap that is removed from its stored row. In
            // async-record mode the delete message is built even for orgs without a stored row.
            for (Long orgId : orgIds) {
                Set<Long> selectIds = useOrg2DataMap.get(orgId);
                int[] indexArr = new int[selectIds.size()];
                int i = 0;
                for (Long dataId : selectIds) {
                    indexArr[i] = id2IndexMap.get(dataId);
                    i++;
                }
                Set<Integer> indexes = Arrays.stream(indexArr).boxed()
                        .collect(Collectors.toSet());
                RoaringBitmap deleteData = RoaringBitmap.bitmapOf(indexArr);
                deleteData.runOptimize();

                if (asyncRecord) {
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                    message.add(createDelSolidifyMessage(deleteData));
                    messageDto.add(message);
                }

                BaseDataUseRelBit useRelBit = dataUseRelBit.get(orgId);
                if (null != useRelBit) {
                    RoaringBitmap bit = useRelBit.getBit();
                    // The fetched row is mutated in place and is persisted by
                    // executeCancelAssignOnTransaction.
                    bit.andNot(deleteData);
                    bit.runOptimize();

                    rel.computeIfAbsent(orgId, k -> new ArrayList<>()).addAll(indexes);
                }
            }

            // 事务处理
            this.executeCancelAssignOnTransaction(dataUseRelBit.values(), messageDto);
        } finally {
            lock.unlock();
        }

        // 写操作日志
        String appId = EntityMetadataCache.getBizAppNumber(entity);
        writUnAssignOpLogWithDataNumber(entity, opOrgId, appId);
    }

    /**
     * Writes the mutated rows and publishes the messages in one new transaction. On failure it
     * rolls back and rethrows a localized KDBizException.
     */
    private void executeCancelAssignOnTransaction(Collection<BaseDataUseRelBit> relBits,
                                                  BaseDataSolidifyMessageDTO messageDto) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                BaseDataUseRelUpdateEngine.update(relBits, entity);
                publish(messageDto);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("取消分配失败.", e);
                String msg = ResManager.loadKDString("取消分配失败，请联系管理员。", "BaseDataAssignService_11", "bos-bd-business",
                        new Object[0]);
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        }
    }

    /**
     * 获取分配信息
     *
     * @param dataIds 基础资料ids
     * @param orgIds  要查询的组织ids
     * @return 所有数据的分配信息
     * @throws Exception
     */
    public Map<Long, Set<Long>> getDataAssignInfo(Set<Long> dataIds, Collection<Long> orgIds)
            throws Exception {
        // Returns data id → orgs whose stored row holds the record's index. Example: records 10→3
        // and 11→4 with org A holding {3,8} give {10: {A}}. Orgs with no row and records no org
        // holds are absent.
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        Map<Integer, Long> index2IdMap = getBaseDataBitIndex2IdMap(dataIds, entity);

        RoaringBitmap dataBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(index2IdMap.keySet()));
        dataBit.runOptimize();

        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
            Long orgId = entry.getKey();
            RoaringBitmap bit = entry.getValue().getBit();
            // Each fetched bitmap is narrowed in place to the queried indexes before being turned
            // back into ids.
            bit.and(dataBit);
            for (int index : bit.toArray()) {
                result.computeIfAbsent(index2IdMap.get(index), k -> new HashSet<>(16)).add(orgId);
            }
        }
        return result;
    }

    /**
     * 取基础资料列表的全部可分配数据
     *
     * @param dataIds   要查询的数据
     * @param createOrg 组织
     * @return 分配后的所有数据
     * @throws Exception
     */
    public Set<Long> getAllAssignTypeData(Set<Long> dataIds, Long createOrg) throws Exception {

        // Ids that selectCustomDataIds returns count as assigned as they are. The rest are checked
        // against CU use rows. The caller's set is modified by removeAll, so it must be mutable.
        Set<Long> customDataIds = selectCustomDataIds(entity, dataIds);

        Set<Long> result = new HashSet<>(customDataIds);

        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }

        result.addAll(getAllAssignDataIds(dataIds, createOrg));

        return result;
    }

    /**
     * 取基础资料列表的全部被cu分配的数据
     *
     * @param createOrg 组织
     * @return 分配后的所有数据
     * @throws Exception
     */
    public Set<Long> getAllAssignDataIds(Set<Long> dataIds, Long createOrg)
            throws Exception {
        // A record counts as assigned when any CU org's row, except createOrg's own, holds its
        // index. The map returned by the engine is modified by the remove.
        Set<Long> result = new HashSet<>(16);
        // key : createOrg
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(entity);
        cuRelBitMap.remove(createOrg);
        if (!cuRelBitMap.isEmpty()) {
            result.addAll(this.getAssignedData(dataIds, cuRelBitMap));
        }
        return result;
    }

    /**
     * 自由分配基础资料
     *
     * @param dataIds
     * @return
     * @throws Exception
     */
    public Set<Long> getAllAssignDataIds(Set<Long> dataIds) throws Exception {
        // Groups records by creating org and intersects each group with every other CU org's row,
        // collecting the ids that match. Example: org A records {3,5} and org B's row holds {5}
        // give the id for 5. Found bits are dropped, and the search for a group stops once none
        // remain.
        Set<Long> result = new HashSet<>(16);

        // key : createOrg
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getCURelBitMapByEntity(entity);

        if (cuRelBitMap.isEmpty()) {
            return result;
        }

        Map<Integer, Long> indexIdMap = new HashMap<>(16);
        Map<Long, List<Integer>> orgIndexMap = new HashMap<>(16);
        QFilter[] filters = new QFilter[]{
                new QFilter("id", QCP.in, dataIds)
        };
        String selectFields = "id,createorg,ctrlstrategy,srcindex,bitindex";
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entity, selectFields, filters,
                "", -1);
        try {
            ds.forEach(row -> {
                Integer index = row.getInteger("bitindex");
                indexIdMap.put(index, row.getLong("id"));
                orgIndexMap.computeIfAbsent(row.getLong("createorg"), k -> new ArrayList<>(16)).add(index);
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Records without rows, or an empty CU row map, give an empty set.
        if (indexIdMap.isEmpty()) {
            return result;
        }

        // 非cu组织 -> 是否被cu组织分配
        for (Entry<Long, List<Integer>> entry : orgIndexMap.entrySet()) {
            Long orgId = entry.getKey();
            RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()));
            for (BaseDataUseRelBit relBit : cuRelBitMap.values()) {
                if (Objects.equals(relBit.getOrgId(), orgId)) {
                    continue;
                }
                RoaringBitmap clone = bit.clone();
                clone.and(relBit.getBit());
                if (clone.isEmpty()) {
                    continue;
                }
                for (int index : clone.toArray()) {
                    result.add(indexIdMap.get(index));
                }
                bit.andNot(clone);
                if (bit.isEmpty()) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 取基础资料列表直接下级分配的所有数据
     *
     * @param dataIds   要查询的数据
     * @param createOrg 组织
     * @return 分配后的所有数据
     * @throws Exception
     */
    public Set<Long> getAssignToDirectSubChildData(Set<Long> dataIds, Long createOrg)
            throws Exception {
        Set<Long> customDataIds = selectCustomDataIds(entity, dataIds);

        Set<Long> result = new HashSet<>(customDataIds);

        dataIds.removeAll(customDataIds);
        if (CollectionUtils.isEmpty(dataIds)) {
            return result;
        }

        result.addAll(getDirectSubAssignData(dataIds, createOrg));

        return result;
    }

    /**
     * 取基础资料列表的直接下级分配的所有数据
     *
     * @param dataIds   要查询的数据
     * @param createOrg 组织
     * @return 分配后的所有数据
     * @throws Exception
     */
    public Set<Long> getDirectSubAssignData(Set<Long> dataIds, Long createOrg)
            throws Exception {
        // Looks only at the direct subordinate CU orgs of createOrg under the entity's control
        // view, and returns an empty set when there are none.
        Set<Long> result = new HashSet<>(16);

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();

        // 获取直接下级cu组织列表
        List<Long> directSubCuOrgList = getDirectSubCuOrgList(viewId, createOrg);
        if (CollectionUtils.isEmpty(directSubCuOrgList)) {
            return Collections.emptySet();
        }
        Map<Long, BaseDataUseRelBit> cuRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(directSubCuOrgList,
                entity);
        result.addAll(getAssignedData(dataIds, cuRelBitMap));
        return result;
    }

    /**
     * 获取被分配的数据ids
     *
     * @param dataIds     基础资料ids
     * @param cuRelBitMap key : createOrg
     * @return 被分配的数据ids
     */
    private Set<Long> getAssignedData(Set<Long> dataIds, Map<Long, BaseDataUseRelBit> cuRelBitMap) {
        // ORs all given rows into one bitmap, then keeps the records whose index is in it.
        // Example: rows {1,4} and {6}, records 4→20 and 5→21, give {20}.
        if (CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(dataIds.size());
        Map<Integer, Long> indexMap = getBaseDataBitIndex2IdMap(dataIds, entity);

        RoaringBitmap allBit = new RoaringBitmap();
        for (BaseDataUseRelBit useRelBit : cuRelBitMap.values()) {
            allBit.or(useRelBit.getBit());
        }
        // 目前所有基础资料的bitIndex
        Set<Integer> indexes = indexMap.keySet();
        RoaringBitmap bitIndexes = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
        bitIndexes.and(allBit);
        int[] assignIndexes = bitIndexes.toArray();
        for (int index : assignIndexes) {
            Long dataId = indexMap.remove(index);
            result.add(dataId);
        }
        return result;
    }

    /**
     * Converts the plain check's data id → failing orgs result into the detailed shape with empty
     * messages, replacing any entry already under the same data id.
     */
    private void convertMapWithErrorMsg(List<Long> dataIds, List<Long> orgIds, Map<Long, Map<Long, String>> assignCheckResMap, IBaseDataCtrlPlugin baseDataCtrlPlugin) {
        Map<Long, List<Long>> assignCheckRes = baseDataCtrlPlugin.assignCheck(dataIds, orgIds);
        if (!CollectionUtils.isEmpty(assignCheckRes)) {
            for (Entry<Long, List<Long>> entry : assignCheckRes.entrySet()) {
                Long key = entry.getKey();
                List<Long> tempOrgList = entry.getValue();
                Map<Long, String> tempErrMsgMap = new HashMap<>(tempOrgList.size());
                for (Long tempOrg : tempOrgList) {
                    tempErrMsgMap.put(tempOrg, "");
                }
                assignCheckResMap.put(key, tempErrMsgMap);
            }
        }
    }

    /**
     * True when useOrgId created a personalized copy whose source is dataId, or when the org's
     * used indexes contain the record's index. A record without an index, or any failure while
     * reading the org's indexes, gives false.
     */
    public boolean isAssignData(Long dataId, Long useOrgId) {
        // 个性化数据
        QFilter[] filters = new QFilter[]{
                new QFilter("createorg", QCP.equals, useOrgId),
                new QFilter("sourcedata", QCP.equals, dataId),
                QFilter.sqlExpress("id", "!=", masterIdFieldName),
        };

        if (ORM.create().exists(entity, filters)) {
            return true;
        }

        Map<Long, Integer> id2BitIndexMap = getBaseDataId2BitIndexMap(Collections.singletonList(dataId), this.entity);
        Integer bitIndex = id2BitIndexMap.get(dataId);

        if (null == bitIndex) {
            return false;
        }

        try {
            List<Integer> useBitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(useOrgId, entity);
            return useBitIndexes.contains(bitIndex);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("判断是否已经分配异常，默认当成未分配处理",
                    "BaseDataAssignService_9", "bos-bd-business", new Object[0]), e);
            return false;
        }

    }

    /**
     * 判断某条数据是否被分配：个性化数据，是否被分配了
     *
     * @param dataId 基础资料id
     * @return 是否被分配
     */
    public boolean isHasAssignData(Long dataId) {
        // A record counts as assigned when selectCustomDataIds returns something for it, or when,
        // under its control strategy, a subordinate org uses it.
        Set<Long> customDataIds = selectCustomDataIds(this.entity, Collections.singletonList(dataId));
        if (!CollectionUtils.isEmpty(customDataIds)) {
            // 个性化数据
            return true;
        }

        String strategy = "";
        Long orgId = 0L;
        QFilter[] filters = new QFilter[]{
                new QFilter("id", QCP.equals, dataId),
        };

        // Only the first row is read. When no row exists, orgId stays 0 and the method returns
        // false.
        try (DataSet dataSet = ORM.create().queryDataSet(BaseDataAssignService.class.getName(), this.entity,
                "ctrlstrategy, createorg", filters)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                strategy = row.getString("ctrlstrategy");
                orgId = row.getLong("createorg");
            }
        }

        if (0L == orgId) {
            return false;
        }

        try {
            Set<Long> dataIds = Collections.emptySet();
            // Strategy "1" checks direct subordinate CU orgs and "2" checks every other CU org.
            // Any other strategy leaves the set empty, giving false.
            if ("1".equals(strategy)) {
                // 直接下级组织是否可使用
                dataIds = this.getDirectSubAssignData(Collections.singleton(dataId), orgId);
            } else if ("2".equals(strategy)) {
                // 任意下级组织是否可使用
                dataIds = this.getAllAssignDataIds(Collections.singleton(dataId), orgId);
            }

            if (CollectionUtils.isEmpty(dataIds)) {
                return false;
            }

        } catch (Exception e) {
            LOGGER.error("判断某条数据是否被分配异常...", e);
            return false;
        }

        return true;
    }

    /**
     * 基础资料适配分配
     *
     * @param assignOrgId
     * @param dataIds
     * @param orgIds
     * @return
     */
    public Map<Long, Map<Long, String>> batchAssignAdapter(Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        // Splits records by control strategy: "1" goes to the tree-walking CU assignment and "2"
        // to free assignment. Records with any other strategy are silently dropped. Both branches
        // set assignOrgId first, and their results are merged, with CU entries written last.
        List<Long> freeDataIds = new ArrayList<>(10);
        List<Long> cuAssignDataIds = new ArrayList<>(10);

        ORM orm = ORM.create();
        QFilter[] baseDataFilters = new QFilter[]{new QFilter("id", QCP.in, dataIds)};
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), this.entity, "id, ctrlstrategy",
                baseDataFilters)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                String strategy = row.getString("ctrlstrategy");
                if ("1".equals(strategy)) {
                    cuAssignDataIds.add(row.getLong("id"));
                } else if ("2".equals(strategy)) {
                    freeDataIds.add(row.getLong("id"));
                }
            }
        }

        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        try {
            // 自由分配
            if (!CollectionUtils.isEmpty(freeDataIds)) {
                // cu 和 free 统一成一个方法再加一个区分管控策略参数 ?
                this.setAssignOrgId(assignOrgId);
                assignCheckResMap.putAll(this.batchAssign(freeDataIds, orgIds));
            }
        } catch (Exception e) {
            LOGGER.error("自由分配，生成位图信息失败。", e);
            String msg = ResManager.loadKDString("自由分配，生成位图信息失败。", "BaseDataAssignService_2", "bos-bd-business",
                    new Object[0]);
            for (Long dataId : freeDataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMap.put(orgId, msg));
                assignCheckResMap.put(dataId, errorMap);
            }
        }

        // 管控分配
        if (!CollectionUtils.isEmpty(cuAssignDataIds)) {
            // cu 和 free 统一成一个方法再加一个区分管控策略参数 ?
            this.setAssignOrgId(assignOrgId);
            assignCheckResMap.putAll(this.batchCuAssignAdapter(assignOrgId, orgIds, cuAssignDataIds));
        }

        return assignCheckResMap;
    }

    /**
     * Builds the parent → children map for assignOrgId and orgIds, then assigns to every child and
     * every intermediate parent, but never to assignOrgId itself. Example: map {A:{B,C}, B:{D}}
     * with assignOrgId A gives targets {B,C,D}.
     */
    private Map<Long, Map<Long, String>> batchCuAssignAdapter(Long assignOrgId, List<Long> orgIds, List<Long> dataIds) {

        this.setAssignOrgMap(new BaseDataCommonService().getParen2ChildOrgMap(assignOrgId, orgIds, this.entity));

        if (CollectionUtils.isEmpty(this.assignOrgMap)) {
            return Collections.emptyMap();
        }

        Set<Long> targetOrgIds = new HashSet<>(orgIds.size());

        for (Entry<Long, Set<Long>> entry : this.assignOrgMap.entrySet()) {
            targetOrgIds.addAll(entry.getValue());
            Long pid = entry.getKey();
            if (!assignOrgId.equals(pid)) {
                targetOrgIds.add(pid);
            }
        }

        Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);

        try {
            Map<Long, Map<Long, String>> assignResult = this.batchCuAssign(new HashSet<>(dataIds), targetOrgIds,
                    assignOrgId);
            assignCheckResMap.putAll(assignResult);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("逐级分配，生成位图信息失败。", "BaseDataAssignService_3", "bos-bd-business",
                    new Object[0]);
            LOGGER.error(msg, "bos-bd-business", e);
            for (Long dataId : dataIds) {
                Map<Long, String> errorMap = new HashMap<>(orgIds.size());
                orgIds.forEach(orgId -> errorMap.put(orgId, msg));
                assignCheckResMap.put(dataId, errorMap);
            }
        }
        return assignCheckResMap;
    }

    /**
     * 写分配日志
     *
     * @param assignMap     分配情况
     * @param indexNumberMap 基础资料索引与对应的编码
     * @param opOrg  操作组织
     */
    private void writOpLog(Map<Long, RoaringBitmap> assignMap, Map<Integer, String> indexNumberMap, Long opOrg) {
        // Runs on the base-data thread pool with the caller's RequestContext, and the task returns
        // true. It writes one app log entry named assign_new whose description points to the
        // control log.
        BaseDataThreadPools.submit(() -> {
            Date opTime = new Date();
            String appId = EntityMetadataCache.getBizAppNumber(this.entity);

            OpLogAppInfo appLogInfo = this.buildAppLogInfo(opTime, opOrg, entity, appId);
            appLogInfo.setOpName("assign_new", BaseDataCommon.getOpName(entity, "assign_new"));
            appLogInfo.setOpDesc(
                    new MultiLangEnumBridge("操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。",
                            "BaseDataAssignService_6", "bos-bd-business"),
                    new String[0]);
            List<AppLogInfo> logs = new ArrayList<>(1);
            logs.add(appLogInfo);
            LogServiceHelper.addBatchLog(logs);
            return Boolean.TRUE;
        }, BaseDataTaskType.CTRL_OPLOG_WRITE_TASK, RequestContext.get());
    }

    @Override
    public void setEntity(String entity) {
        super.setEntity(entity);
    }

    /**
     * The map is kept by reference, and batchCuAssign reads it when deciding the children of each
     * org.
     */
    public void setAssignOrgMap(Map<Long, Set<Long>> assignOrgMap) {
        this.assignOrgMap = assignOrgMap;
    }

    public void setOpOrgId(Long opOrgId) {
        this.opOrgId = opOrgId;
    }

    /**
     * An empty app number leaves the current appId unchanged.
     */
    public void setAppId(String appNumber) {
        if (StringUtils.isNotEmpty(appNumber)) {
            this.appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        }
    }

    /**
     * 设置本轮分配时的上级组织
     */
    public void setAssignOrgId(Long assignOrgId) {
        this.assignOrgId = assignOrgId;
    }

    /**
     * Per-call scratch state for one CU assignment, created fresh by each top-level call and never
     * shared between calls.
     */
    private static class AssignContext {
        /**
         * Org id → bit indexes to add to that org's stored row.
         */
        private Map<Long, RoaringBitmap> assignMap = new HashMap<>(16);
        /**
         * Org id → stored use row. It stays null until loaded, and later loads are merged with
         * putAll.
         */
        private Map<Long, BaseDataUseRelBit> useRelBitMap;
        /**
         * value: 基础资料编码
         */
        private Map<Integer, String> indexNumberMap = new HashMap<>(16);
        /**
         * Data id → org id → failure message. It feeds the analysis skips and is what
         * batchCuAssign returns.
         */
        private Map<Long, Map<Long, String>> assignCheckResMap = new HashMap<>(16);
        /**
         * key: createOrg，value: bitindex <br>
         * 遇到已存在的相关配置，后续逻辑中按需删除BitIndex
         */
        private Map<Long, Set<Integer>> deleteBitMap = new HashMap<>(0);
        /**
         * 非逐级分配策略的数据
         */
        private Set<Long> notGraduallyDataIds = new HashSet<>(0);
        /**
         * key: masterId, value: bitIndex
         */
        private Map<Long, Set<Integer>> mstId2IndexMap = new HashMap<>(0);
        /**
         * key: id, value: bitIndex
         */
        private Map<Long, Integer> id2BitIndexMap = new HashMap<>(0);
        /**
         * key: orgId, key: masterId, value: id
         */
        private Map<Long, Map<Long, Long>> orgMstIdMap = new HashMap<>(0);
        /**
         * Record id → the record its copy was made from, used to decide whether a copy's source
         * must be repointed.
         */
        private Map<Long, Long> idToSourceIdMap = new HashMap<>(0);
        private Map<Long, Long> idToMasterIdMap = new HashMap<>(0);
        /**
         * Child record id → parent record id, filled only for assign-un-detail entities and walked
         * by getParentDataIds.
         */
        private Map<Long, Long> child2ParentRel = new HashMap<>(0);
        private final boolean isAssignUnDetail;
        private final boolean enableVersion;
        private final boolean isTreeType;
        private TreeBaseDataCommonService service;

        /**
         * The flags are read once. The tree service is created only when assign-un-detail is on,
         * which autoIndividual relies on.
         */
        private AssignContext(String entity) {
            this.isTreeType = isTreeTypeBaseData(entity);
            this.isAssignUnDetail = TreeBaseDataCommonService.isAssignUnDetail(entity);
            if (this.isAssignUnDetail) {
                this.service = new TreeBaseDataCommonService(entity);
            }
            this.enableVersion = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        }

        private boolean autoIndividual(ListOrderedMap<Long, AutoIndividualData> autoIndividualizeData, Long orgId) {
            if (!this.isAssignUnDetail || null == service) {
                return false;
            }
            return service.autoIndividualOnGraduallyStrategy(autoIndividualizeData, orgId);
        }

        /**
         * Returns [dataId, parent, grandparent, ...] by following child2ParentRel. When no
         * relation was loaded at all, it returns an empty list rather than [dataId].
         */
        private List<Long> getParentDataIds(Long dataId) {
            if (child2ParentRel.isEmpty()) {
                return Collections.emptyList();
            }
            List<Long> parentIds = new ArrayList<>(10);
            parentIds.add(dataId);
            collectParentIds(child2ParentRel.get(dataId), parentIds);
            return parentIds;
        }

        private void collectParentIds(Long parentId, List<Long> parentIds) {
            if (null == parentId) {
                return;
            }
            parentIds.add(parentId);
            collectParentIds(child2ParentRel.get(parentId), parentIds);
        }
    }

    /**
     * One repointing row for updateCustomDataSourceInfo: the personalized record's id, its new
     * source record and that source's bit index.
     */
    static class CustomDataBaseInfo {
        private Long id;
        private Long sourceId;
        private Integer sourceIndex;

        CustomDataBaseInfo(Long id, Long sourceId, Integer sourceIndex) {
            this.id = id;
            this.sourceId = sourceId;
            this.sourceIndex = sourceIndex;
        }

        Long getId() {
            return id;
        }

        Long getSourceId() {
            return sourceId;
        }

        Integer getSourceIndex() {
            return sourceIndex;
        }
    }

    /**
     * 查询已分配的组织
     *
     * @param collection
     * @return
     */
    @Deprecated
    public List<Long> dataAssignOrgs(DynamicObjectCollection collection) {
        List<Object> dataIds = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            dataIds.add(obj.get("id"));
        }
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        String tableName = dt.getAlias() + "UseReg";
        builder.append("SELECT fuseorgid from ", new Object[0]).append(tableName,
                new Object[0]).append(" where ", new Object[0]);
        builder.appendIn("fdataid", dataIds);
        builder.append(" and FisAssign = '1';", new Object[0]);
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            List<Long> list = new ArrayList<>(8);
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    /**
     * 是否存在个性化数据,此方法仅用于保存时
     *
     * @param saveObj
     * @param useOrgId
     * @return
     */
    @Deprecated
    public boolean havePersonaliedData(DynamicObject saveObj, Long useOrgId) {
        // Uses the entity of saveObj rather than this instance's entity. It returns true when
        // useOrgId owns another record of the same master that is neither the master itself nor
        // saveObj. The master may be stored as a Long or as a DynamicObject; any other form leaves
        // it at 0.
        String entity = saveObj.getDataEntityType().getName();
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Long masterId = 0L;
        if (saveObj.get(masteridPropName) instanceof Long) {
            masterId = (Long) saveObj.get(masteridPropName);
        } else if (saveObj.get(masteridPropName) instanceof DynamicObject) {
            masterId = (Long) ((DynamicObject) saveObj.get(masteridPropName)).getPkValue();
        }
        QFilter[] filters = new QFilter[2];
        filters[0] = new QFilter("createorg", QCP.equals, useOrgId);
        ORM orm = ORM.create();
        filters[1] = new QFilter(masteridPropName, QCP.equals, masterId);
        DynamicObjectCollection doc = orm.query(entity, "id, " + masteridPropName, filters);
        for (DynamicObject obj : doc) {
            Object masterid = obj.get(masteridPropName);
            Object dataId = obj.get("id");
            boolean notSaveData = !saveObj.get("id").equals(dataId);
            if (null != masterid && !masterid.equals(dataId) && notSaveData) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public Map<String, String> getOrgNameByOrgId(List<Long> orgIds) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptyMap();
        }
        Map<String, String> orgNameMap = new HashMap<>(orgIds.size());
        QFilter[] filters = {new QFilter("id", QCP.in, orgIds)};
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        if (CollectionUtils.isEmpty(orgMap)) {
            return orgNameMap;
        }
        for (Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            Object id = entry.getKey();
            DynamicObject org = entry.getValue();
            String name = org.getString("name");
            orgNameMap.put(String.valueOf(id), name);
        }
        return orgNameMap;
    }

    @Deprecated
    public Long getOrgIdByOrgNum(String number) {
        if (StringUtils.isBlank(number)) {
            return null;
        }
        long orgId = 0L;
        QFilter[] filters = {new QFilter("number", QCP.equals, number)};
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
        if (CollectionUtils.isEmpty(orgMap)) {
            return orgId;
        }
        for (Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            Object id = entry.getKey();
            orgId = Long.parseLong(String.valueOf(id));
        }
        return orgId;
    }

    /**
     * <p>
     * 不分配明细树型资料</b>
     * 检测各个资料是否可以分配 对于树资料 如果上级没分配是不能分配下级的
     * </p>
     *
     * @param ids      资料id
     * @param useOrgId 需要分配的使用组织id
     * @param needAll  是否需要所有树资料的树形结构
     * @return key => 不能分配的id ,value => 不能分配的原因
     */
    @Deprecated
    public Map<Long, String> checkTreeDataAssign(List<Long> ids, Long useOrgId,
                                                 boolean needAll) {
        // Delegates to the tree service for the entity this instance was built for.
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entity);
        return service.checkTreeDataAssign(ids, useOrgId, needAll);
    }

    @Deprecated
    public Map<Long, String> getAllTreeNode(Collection<DynamicObject> collection, Long useOrgId) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entity);
        return service.getAllTreeNode(collection, useOrgId);
    }

    @Deprecated
    public List<TreeNode> getIntegrityNodes(List<String> numberList, Set<Long> leafNodeIds,
                                            Long currentOrgId) {
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entity);
        return service.getIntegrityNodes(numberList, leafNodeIds, currentOrgId);
    }

    /**
     * 始终返回空列表
     *
     * @param obj
     * @param useOrgId
     * @return
     * @deprecated 无用代码
     */
    @Deprecated
    public List<Long> getOrgPersonaliedList(DynamicObject obj, Long useOrgId) {
        // Both arguments are ignored.
        return Collections.emptyList();
    }
}
