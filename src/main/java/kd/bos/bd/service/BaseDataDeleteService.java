/*
 * Removes deleted base-data records of one entity from each organization's usage bitmap. Where a
 * record is an assigned copy, it also puts the source record's bit back. deleteData first sorts
 * the records in prepareDeleteDataInfo, which fills four index sets held in fields and a
 * DeleteOpDataContext. Then, holding a per-entity distributed lock inside a required transaction,
 * it loads the bitmaps of the creating org and, when needed, its subordinate orgs, clears and sets
 * bits, and writes them back. When async recording is on, it also publishes a solidify message.
 * deleteBitFromOrgUseRel does the same work for a caller-supplied map of org id to bit indexes.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料删除
 *
 */
class BaseDataDeleteService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDeleteService.class);

    // 下属主组织需清除的索引值
    private Set<Integer> allOrgNeedDelIndexes;
    // 下属主组织需新增的索引值
    private Set<Integer> allOrgNeedAddIndexes;

    // 当前主组织需清除的索引值
    private Set<Integer> currOrgNeedDelIndexes;
    // 当前主组织需新增的索引值
    private Set<Integer> currOrgNeedAddIndexes;

    /**
     * Rejects a null or empty entity before super.init, so every later method can rely on
     * this.entity being set.
     */
    BaseDataDeleteService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }

        super.init(entity);
    }

    /**
     * 删除使用关系
     */
    void deleteBitFromOrgUseRel(Map<Long, List<Integer>> rel) {
        // 是否异步记录
        boolean asyncRecord = asyncRecord();
        // Stays null unless asyncRecord is true, and is read only under that same flag; it is
        // built before the lock so message creation does not hold it.
        BaseDataSolidifyMessageDTO messageDto = null;

        if (asyncRecord) {
            // One message per org, each holding a single delete entry; for example {100: [3, 7]}
            // gives one message for org 100 that deletes bits 3 and 7.
            messageDto = new BaseDataSolidifyMessageDTO(rel.size());
            for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
                message.add(createDelSolidifyMessage(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()))));
                messageDto.add(message);
            }
        }

        // Uses the same per-entity key as deleteData, so all bitmap writes for one entity are
        // serialized against each other.
        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);

        // The lock is taken before the transaction opens and released only after it closes in
        // finally, so the read, modify and write of the bitmaps happen as one unit.
        lock.lock();
        TXHandle tx = TX.required("delete_base_data");
        try {
            // Only orgs that are keys of rel are loaded; an org with no record or a null bitmap is
            // skipped.
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(),
                    this.entity);

            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                BaseDataUseRelBit useRelBit = entry.getValue();
                if (null == useRelBit) {
                    continue;
                }
                RoaringBitmap bit = useRelBit.getBit();

                if (null == bit) {
                    continue;
                }
                List<Integer> bitIndexes = rel.get(entry.getKey());
                int[] indexArr = covertIntegerList2IntArr(bitIndexes);
                RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(indexArr);
                deleteBit.runOptimize();
                // andNot clears only the listed bits; for example {1, 3, 7} andNot {3, 7} leaves
                // {1}, and runOptimize then recompresses the container.
                bit.andNot(deleteBit);
                bit.runOptimize();
            }
            // Writes back every loaded record, including any whose bitmap was skipped above and
            // left unchanged.
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), this.entity);

            if (asyncRecord) {
                // Publishing happens inside the transaction after the update, so a publish failure
                // also rolls back the bitmap changes.
                publish(messageDto);
            }
        } catch (Exception e) {
            // Any exception rolls back, is logged, and is rethrown as a KDBizException carrying a
            // localized message.
            tx.markRollback();
            LOGGER.error("删除数据异常", e);
            String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataDeleteService_0", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            tx.close();
            lock.unlock();
        }
    }

    /**
     * 删除数据
     */
    void deleteData(DynamicObject[] dataArr, final Long createOrgId) {
        // An empty or null array returns before the index-set fields are rebuilt, so those fields
        // keep whatever the previous call left in them.
        if (null == dataArr || dataArr.length == 0) {
            return;
        }

        boolean asyncRecord = asyncRecord();
        // Must run before the four index sets are read below, because it recreates them for this
        // call.
        DeleteOpDataContext context = prepareDeleteDataInfo(dataArr, createOrgId, asyncRecord);

        // 都是全局共享数据，无需修改使用关系，仅记录固化消息
        if (context.onlyGlobalShareData) {
            // Strategy "5" records never touch the bitmaps, so only the solidify message is sent,
            // and only when asyncRecord is true.
            recordSolidifyOnTx(context, asyncRecord);
            return;
        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        Long viewId = (Long)ctrlView.getPkValue();

        // Starts with the creating org only; subordinate orgs are added just when some strategy
        // "6" index must be cleared from all of them.
        Set<Long> allOrgIds = new HashSet<>(Collections.singleton(createOrgId));

        // 查询所有下属主组织
        if (!allOrgNeedDelIndexes.isEmpty()) {
            allOrgIds.addAll(getAllCuSubordinateOrgIds(viewId, createOrgId));
        }

        // The arrays are built before the lock so the locked section does only the bitmap work.
        int[] allOrgDelBitArr = covertIntegerList2IntArr(allOrgNeedDelIndexes);
        int[] allOrgAddBitArr = covertIntegerList2IntArr(allOrgNeedAddIndexes);
        int[] currOrgDelBitArr = covertIntegerList2IntArr(currOrgNeedDelIndexes);
        int[] currOrgAddBitArr = covertIntegerList2IntArr(currOrgNeedAddIndexes);
        BaseDataSolidifyMessageDTO messageDto = null;
        if (asyncRecord) {
            messageDto = createSolidifyMessageDTO(context);
        }

        String lockKey = getBaseDataUnifiedLockKey(this.entity);
        DLock lock = DLock.createReentrant(lockKey);

        lock.lock();
        TXHandle tx = TX.required("delete_base_data");
        try {
            // Orgs with no stored bitmap simply do not appear here and are not created.
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(allOrgIds,
                    this.entity);
            // 用于所有下属主组织DEL bit
            RoaringBitmap allOrgDelBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
            allOrgDelBit.runOptimize();
            for (Map.Entry<Long, BaseDataUseRelBit> entry : useRelBitMap.entrySet()) {
                RoaringBitmap bit = entry.getValue().getBit();
                if (null == bit) {
                    continue;
                }

                // 对于当前主组织
                if (createOrgId.equals(entry.getKey())) {
                    // For the creating org, both delete sets are cleared before both add sets are
                    // applied, so an index present in a delete set and an add set ends up set. For
                    // example, {1, 2, 5} with allOrgDel {2}, currOrgDel {5}, currOrgAdd {9} and
                    // allOrgAdd {4} becomes {1, 4, 9}.
                    RoaringBitmap delBit = RoaringBitmap.bitmapOf(allOrgDelBitArr);
                    delBit.add(currOrgDelBitArr);
                    delBit.runOptimize();
                    bit.andNot(delBit);
                    // 对于当前主组织亦允许分配，需添加新的bit索引值
                    bit.add(currOrgAddBitArr);
                    // 添加所有下属主组织需添加的bit区间
                    bit.add(allOrgAddBitArr);
                } else {
                    // Subordinate orgs get only the all-org deletions and additions; the
                    // current-org sets never reach them.
                    bit.andNot(allOrgDelBit);
                    // 添加所有下属主组织需添加的bit区间
                    bit.add(allOrgAddBitArr);
                }

                bit.runOptimize();
            }

            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), this.entity);

            if (asyncRecord) {
                publish(messageDto);
            }
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("删除数据异常", e);
            String msg = ResManager.loadKDString("删除数据异常，请联系管理员。", "BaseDataDeleteService_0", "bos-bd-business");
            throw new KDBizException(e, new ErrorCode("", msg));
        } finally {
            tx.close();
            lock.unlock();
        }
    }

    /**
     * Opens its own transaction so that a publish failure is rolled back; when asyncRecord is
     * false it only opens and closes the transaction.
     */
    private void recordSolidifyOnTx(DeleteOpDataContext context, boolean asyncRecord) {
        try (TXHandle tx = TX.required("delete_base_data")) {
            try {
                if (asyncRecord) {
                    BaseDataSolidifyMessageDTO messageDto = createSolidifyMessageDTO(context);
                    publish(messageDto);
                }
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error("删除数据异常", ex);
                String msg = ResManager.loadKDString("删除数据异常，请联系管理员", "BaseDataDeleteService_0", "bos-bd-business");
                throw new KDBizException(ex, new ErrorCode("", msg));
            }
        }
    }

    /**
     * Merges the delete and add bitmaps into one message per org. Add entries are removed as they
     * are matched, so the second loop covers only orgs that have additions but no deletions. For
     * example, deletes for {A, B} and adds for {B, C} give messages A(del), B(del+add) and C(add).
     */
    private BaseDataSolidifyMessageDTO createSolidifyMessageDTO(DeleteOpDataContext context) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entity);
        Long viewId = (Long)ctrlView.getPkValue();
        Map<Long, RoaringBitmap> delUseOrgBitmap = context.buildDelUseOrgBitmap(viewId);
        Map<Long, RoaringBitmap> addUseOrgBitmap = context.buildAddUseOrgBitmap(viewId);

        // The size hint counts only the delete orgs; orgs that only have additions are appended
        // beyond it.
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(delUseOrgBitmap.size());
        if (!delUseOrgBitmap.isEmpty()) {
            for (Map.Entry<Long, RoaringBitmap> entry : delUseOrgBitmap.entrySet()) {
                Long orgId = entry.getKey();
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, orgId);
                message.add(createDelSolidifyMessage(entry.getValue()));

                RoaringBitmap bit = addUseOrgBitmap.remove(orgId);
                if (null != bit) {
                    message.add(createAddSolidifyMessage(bit));
                }

                messageDto.add(message);
            }
        }

        if (!addUseOrgBitmap.isEmpty()) {
            for (Map.Entry<Long, RoaringBitmap> entry : addUseOrgBitmap.entrySet()) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
                message.add(createAddSolidifyMessage(entry.getValue()));
                messageDto.add(message);
            }
        }

        return messageDto;
    }

    /**
     * Sorts each record by ctrlstrategy. "5" changes no bitmap. "6" clears its index from the
     * creating org and its subordinates. Records for which needWriteBitRel is false, and all other
     * strategies, clear only the creating org, and records that needWriteBitRel rejects do so only
     * when they are not raw. A non-raw record restores its srcindex only when restoreAssignRel is
     * true and either versioning is off or its master id is absent from existsVersionData.
     */
    private DeleteOpDataContext prepareDeleteDataInfo(final DynamicObject[] dataArr, final Long createOrgId,
        boolean asyncRecord) {

        allOrgNeedDelIndexes = new HashSet<>(16);
        allOrgNeedAddIndexes = new HashSet<>(16);
        currOrgNeedDelIndexes = new HashSet<>(16);
        currOrgNeedAddIndexes = new HashSet<>(16);
        DeleteOpDataContext context = new DeleteOpDataContext();
        boolean noneCustomEntity = BaseDataServiceHelper.isNoneCustomEntity(this.entity);
        // Computed once for the whole array; it is an empty set when versioning is off, so the
        // restore condition then depends only on restoreAssignRel.
        Set<Long> existsVersionData = existsVersionData(dataArr, createOrgId, context);

        for (final DynamicObject data : dataArr) {
            String ctrlStrategy = data.getString("ctrlstrategy");
            // 基础资料索引值
            Integer index = data.getInt("bitindex");

            // 全局共享
            if ("5".equals(ctrlStrategy)) {
                if (asyncRecord) {
                    context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                }
                continue;
            }

            // Any record with a strategy other than "5" marks the batch as needing bitmap changes.
            context.onlyGlobalShareData = false;
            Long dataId = (Long)data.getPkValue();
            Long masterId = getLongDataFromDynamicObject(data.get(this.masterIdPropName));
            // 基础数据源索引值
            Integer customDataSrcBitIndex = data.getInt("srcindex");
            // 非自定义实体，或者是自己创建的自身
            boolean isRawData = (noneCustomEntity || dataId.equals(masterId));
            // 是否主数据共享
            boolean isCuShareData = "6".equals(ctrlStrategy);

            if (!needWriteBitRel(ctrlStrategy)) {
                if (asyncRecord) {
                    context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                }
                // In this branch a raw record's own index is left set in the bitmap; only its
                // index is recorded in cuShareTypeMap when asyncRecord is true.
                if (!isRawData) {
                    currOrgNeedDelIndexes.add(index);
                    if (context.restoreAssignRel
                        && (!context.isEnableVersion() || !existsVersionData.contains(masterId))) {
                        currOrgNeedAddIndexes.add(customDataSrcBitIndex);
                        if (asyncRecord) {
                            context.currOrgAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                                .add(customDataSrcBitIndex);
                        }
                    }
                }
            } else {
                if (isCuShareData) {
                    // Strategy "6" goes to the all-org sets, which later also make deleteData load
                    // the subordinate orgs.
                    allOrgNeedDelIndexes.add(index);
                    if (asyncRecord) {
                        context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                    }

                    boolean needRestore = !isRawData && context.restoreAssignRel
                        && (!context.isEnableVersion() || !existsVersionData.contains(masterId));
                    if (needRestore) {
                        // 将原始源基础资料添加回使用关系
                        allOrgNeedAddIndexes.add(customDataSrcBitIndex);
                        if (asyncRecord) {
                            context.cuShareAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                                .add(customDataSrcBitIndex);
                        }
                    }
                } else {
                    // Every remaining strategy clears only the creating org's bit.
                    currOrgNeedDelIndexes.add(index);
                    if (asyncRecord) {
                        context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(index);
                    }

                    boolean needRestore = !isRawData && context.restoreAssignRel
                        && (!context.isEnableVersion() || !existsVersionData.contains(masterId));
                    if (needRestore) {
                        // 将原始源基础资料添加回使用关系
                        currOrgNeedAddIndexes.add(customDataSrcBitIndex);
                        if (asyncRecord) {
                            context.currOrgAddIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10))
                                .add(customDataSrcBitIndex);
                        }
                    }
                }
            }
        }

        return context;
    }

    /**
     * Returns the master ids for which rows with createorg equal to createOrgId exist, read with
     * one query over all master ids of the batch.
     */
    private Set<Long> existsVersionData(final DynamicObject[] dataArr, final Long createOrgId,
        final DeleteOpDataContext context) {
        if (!context.isEnableVersion()) {
            return Collections.emptySet();
        }

        // Duplicate master ids collapse into one entry of the set, so the IN filter lists each
        // master once.
        Set<Long> masterIds =
            Arrays.stream(dataArr).mapToLong(data -> data.getLong(this.masterIdPropName)).boxed().collect(Collectors.toSet());
        QFilter[] filters = {new QFilter("createorg", "=", createOrgId),
            new QFilter(this.masterIdPropName, "in", masterIds)};
        Set<Long> result = new HashSet<>(dataArr.length);

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds =
            ORM.create().queryDataSet(this.getClass().getName(), this.entity, this.masterIdPropName, filters)) {
            for (Row row : ds) {
                result.add(row.getLong(this.masterIdPropName));
            }
        }

        return result;
    }

    /**
     * Collects per-org index lists for the solidify message. The two maps declared here hold
     * restore indexes, while the delete-side maps are inherited from OpDataContext.
     */
    class DeleteOpDataContext extends OpDataContext {
        Map<Long, List<Integer>> currOrgAddIndexes = new HashMap<>(0);
        Map<Long, List<Integer>> cuShareAddIndexes = new HashMap<>(0);
        // 默认都是全局共享数据
        boolean onlyGlobalShareData = true;

        // 恢复分配关系, 取所有扩展结果的and
        boolean restoreAssignRel = true;

        /**
         * restoreAssignRel becomes the AND of isRestoreAssignRel over every extension service, so
         * one false result disables restoring; with no extensions it stays true. The trace tags
         * are added only for realtime spans.
         */
        DeleteOpDataContext() {
            BaseDataBusinessServiceUtils.getBaseDataUseRangeExtServices(BaseDataDeleteService.this.entity)
                .forEach(e -> {
                    try (EntityTraceSpan span =
                        EntityTracer.create("BaseDataDeleteService", "isWriteExtRel")) {
                        if (span.isRealtime()) {
                            span.addLocaleTag("entityId", BaseDataDeleteService.this.entity);
                            span.addLocaleTag("IBaseDataUseRangeExtService", e.getClass());
                        }
                        this.restoreAssignRel = this.restoreAssignRel && e.isRestoreAssignRel(BaseDataDeleteService.this.entity);
                    }
                });
        }

        @Override
        boolean isEnableVersion() {
            // Evaluated on every call and not cached, so the loop in prepareDeleteDataInfo may ask
            // for it once per record.
            return BaseDataBusinessServiceUtils.isEnableVersion(BaseDataDeleteService.this.entity);
        }

        private void clear() {
            currOrgAddIndexes.clear();
            cuShareAddIndexes.clear();
        }

        /**
         * Delete bitmaps come from the inherited builder, called with false as its second
         * argument.
         */
        Map<Long, RoaringBitmap> buildDelUseOrgBitmap(Long viewId) {
            return super.buildUseOrgBitmap(viewId, false);
        }

        /**
         * cuShare restore indexes go to the org and all of its subordinate orgs, while current-org
         * restore indexes go to the org alone. For example, cuShareAddIndexes {100: [4]} with
         * subordinates [200, 300] and currOrgAddIndexes {100: [9]} gives {100: {4, 9}, 200: {4},
         * 300: {4}}.
         */
        Map<Long, RoaringBitmap> buildAddUseOrgBitmap(Long viewId) {
            Map<Long, RoaringBitmap> useRelBit = new HashMap<>(16);

            if (!cuShareAddIndexes.isEmpty()) {
                Map<Long, List<Long>> subCuOrgMapping =
                    getAllSubCuOrgMapping(viewId, new ArrayList<>(cuShareAddIndexes.keySet()));
                for (Map.Entry<Long, List<Integer>> entry : cuShareAddIndexes.entrySet()) {
                    int[] indexArr = covertIntegerList2IntArr(entry.getValue());
                    Long orgId = entry.getKey();
                    useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
                    List<Long> subOrgIds = subCuOrgMapping.get(orgId);
                    // An org with no subordinates keeps only its own entry, which was already
                    // added above.
                    if (CollectionUtils.isEmpty(subOrgIds)) {
                        continue;
                    }
                    subOrgIds.forEach(e -> useRelBit.computeIfAbsent(e, k -> new RoaringBitmap()).add(indexArr));
                }
            }

            for (Map.Entry<Long, List<Integer>> entry : currOrgAddIndexes.entrySet()) {
                Long orgId = entry.getKey();
                useRelBit
                    .computeIfAbsent(orgId, k -> new RoaringBitmap())
                    .add(covertIntegerList2IntArr(entry.getValue()));
            }

            // Both restore maps are emptied afterwards, so a second call returns an empty map.
            clear();

            return useRelBit;
        }

    }

}
