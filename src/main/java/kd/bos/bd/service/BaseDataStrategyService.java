/*
 * Changes the control strategy of base-data records on the bitmap model. A record's bit sits in
 * its creating org's usage bitmap for every strategy that needs a bit relation except global share
 * ("5"); on tree entities an org-share record ("6") is also in the bitmaps of every control unit
 * below the creating org. Under the entity's unified lock, in a transaction of its own,
 * changeStrategyOnNewModel reads each record's strategy, compares where its bit sits under the old
 * and the new strategy, writes the new strategy to the records, and clears and sets the bits that
 * differ. With asynchronous recording on, every changed org also gets a solidify message with the
 * removed and the added bits. updateUseRel does the bitmap part and also serves the transfer of
 * the management right.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * 新模型下变更基础资料控制策略
 */
class BaseDataStrategyService extends AbstractBaseDataService {

    /**
     * Errors from the strategy change are logged here before being rethrown as a business
     * exception.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataStrategyService.class);

    BaseDataStrategyService(String entity) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 新模型下变更数据的控制策略
     *
     * @param newStrategy 目标控制策略
     * @param dataIds     数据ID
     */
    void changeStrategyOnNewModel(String newStrategy, List<Long> dataIds) {
        // A null or empty id list returns before the lock is taken, so no transaction is opened.
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        // 在锁内读取原控制策略，并发变更不会基于过期的策略计算位图差异
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        // The transaction is opened after the lock. Try-with-resources closes it before the
        // finally block releases the lock, so the next lock holder sees this change's outcome.
        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_change_strategy")) {
            QFilter[] filters = {new QFilter("id", "in", dataIds)};
            // Ids that match no row add nothing to the bitmap maps, but they are still covered by
            // the strategy update below.
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id, bitindex, ctrlstrategy, createorg", filters);
            Map<Long, Set<Integer>> removes = new HashMap<>(16);
            Map<Long, Set<Integer>> adds = new HashMap<>(16);
            // Share moves are first keyed by creating org; spreadToSubCu later turns them into
            // entries for the control units below that org.
            Map<Long, Set<Integer>> shareRemoves = new HashMap<>(16);
            Map<Long, Set<Integer>> shareAdds = new HashMap<>(16);
            for (DynamicObject row : rows) {
                String oldStrategy = row.getString("ctrlstrategy");
                Long createOrgId = row.getLong("createorg");
                int index = row.getInt("bitindex");
                // If the bit sits in the creating org's bitmap under both strategies, or under
                // neither, nothing is recorded and the bit stays as it is.
                collectMove(isInCreatorBit(oldStrategy), isInCreatorBit(newStrategy), createOrgId, index, removes, adds);
                collectMove(isSharedToCu(oldStrategy), isSharedToCu(newStrategy), createOrgId, index, shareRemoves, shareAdds);
            }
            // The control view is fetched even when both share maps are empty.
            Long viewId = (Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue();
            spreadToSubCu(viewId, shareRemoves, removes);
            spreadToSubCu(viewId, shareAdds, adds);
            // Only the SQL update and the bitmap update are caught here. A failure there marks the
            // transaction for rollback, so the strategy column and the bitmaps are not committed
            // apart.
            try {
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
                SqlBuilder builder = new SqlBuilder();
                // Every requested id gets the new strategy in one SQL statement, which bypasses
                // the ORM save.
                builder.append("update ").append(dt.getAlias()).append(" set fctrlstrategy = ?", newStrategy)
                        .append(" where ").appendIn("fid", dataIds.toArray());
                DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
                updateUseRel(removes, adds);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("新模型变更控制策略失败", e);
                String msg = ResManager.loadKDString("变更控制策略失败，请联系管理员。", "BaseDataStrategyService_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 控制策略下数据标识是否在创建组织的位图中
     */
    boolean isInCreatorBit(String ctrlStrategy) {
        // Global share ("5") is always false here. Every other strategy depends on
        // needWriteBitRel.
        return !"5".equals(ctrlStrategy) && needWriteBitRel(ctrlStrategy);
    }

    /**
     * 控制策略下数据标识是否在创建组织下级统一管控组织的位图中（树形的组织间共享）
     */
    boolean isSharedToCu(String ctrlStrategy) {
        // Only org share ("6") can return true, and only when needWriteBitRel also holds for it.
        return "6".equals(ctrlStrategy) && needWriteBitRel(ctrlStrategy);
    }

    private static void collectMove(boolean before, boolean after, Long orgId, int index,
                                    Map<Long, Set<Integer>> removes, Map<Long, Set<Integer>> adds) {
        // If the flag is true before and false after, the index is cleared from the org. If it is
        // false before and true after, the index is set. An unchanged flag records nothing.
        if (before && !after) {
            removes.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(index);
        } else if (!before && after) {
            adds.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(index);
        }
    }

    /**
     * 将创建组织的标识扩展到其全部下级统一管控组织（不含创建组织本身）
     */
    void spreadToSubCu(Long viewId, Map<Long, Set<Integer>> shareMap, Map<Long, Set<Integer>> target) {
        for (Map.Entry<Long, Set<Integer>> entry : shareMap.entrySet()) {
            for (Long orgId : getAllCuSubordinateOrgIds(viewId, entry.getKey())) {
                // The creating org is skipped because its own bit is governed by isInCreatorBit,
                // not by sharing.
                if (!orgId.equals(entry.getKey())) {
                    // Indexes are merged by union, so a control unit under several creating orgs
                    // collects all of their indexes.
                    target.computeIfAbsent(orgId, k -> new HashSet<>(16)).addAll(entry.getValue());
                }
            }
        }
    }

    /**
     * 更新组织使用关系：清除removes中的标识，再加上adds中的标识，同一组织同时清除和添加的标识保留。
     * 须在实体统一锁与事务内调用。
     *
     * @param removes 组织ID - 需清除的标识
     * @param adds    组织ID - 需添加的标识
     */
    void updateUseRel(Map<Long, Set<Integer>> removes, Map<Long, Set<Integer>> adds) throws Exception {
        // This edits the caller's removes sets in place. For example, removes {10: [3, 4]} and
        // adds {10: [4]} leave removes {10: [3]}, so org 10's message reports deleting 3 and
        // adding 4, not deleting 4 as well.
        removes.forEach((orgId, indexes) -> {
            Set<Integer> added = adds.get(orgId);
            if (null != added) {
                indexes.removeAll(added);
            }
        });
        // An org may appear in only one of the two maps. The loop takes the union of both key
        // sets.
        Set<Long> orgIds = new HashSet<>(removes.keySet());
        orgIds.addAll(adds.keySet());
        // With no org to change, the bitmap query and the message publish are both skipped.
        if (orgIds.isEmpty()) {
            return;
        }
        boolean asyncRecord = asyncRecord();
        BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(orgIds.size());
        Map<Long, BaseDataUseRelBit> stored = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        List<BaseDataUseRelBit> updates = new ArrayList<>(stored.size());
        List<BaseDataUseRelBit> inserts = new ArrayList<>(10);
        for (Long orgId : orgIds) {
            RoaringBitmap delBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(removes.get(orgId)));
            RoaringBitmap addBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(adds.get(orgId)));
            BaseDataUseRelBit relBit = stored.get(orgId);
            // An org without a stored row, or with a null bitmap, has no bits to clear. If it also
            // has nothing to add, it is skipped entirely and gets no row and no message.
            if (null == relBit || null == relBit.getBit()) {
                if (addBit.isEmpty()) {
                    continue;
                }
                // A missing row is inserted. A row that exists but has a null bitmap is updated.
                if (null == relBit) {
                    relBit = new BaseDataUseRelBit();
                    relBit.setOrgId(orgId);
                    inserts.add(relBit);
                } else {
                    updates.add(relBit);
                }
                // The stored bitmap gets a clone, so it and addBit, which is later used in the
                // message, are separate objects.
                relBit.setBit(addBit.clone());
            } else {
                RoaringBitmap bit = relBit.getBit();
                // Clearing runs before setting. Because removes no longer holds any index that is
                // also in adds, the order does not change the result for any bit.
                bit.andNot(delBit);
                bit.or(addBit);
                // Run-length compression is applied before the bitmap is written back.
                bit.runOptimize();
                updates.add(relBit);
            }
            if (asyncRecord) {
                BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, orgId);
                // Only non-empty parts go into the message, and every changed org gets exactly one
                // message.
                if (!delBit.isEmpty()) {
                    message.add(createDelSolidifyMessage(delBit));
                }
                if (!addBit.isEmpty()) {
                    message.add(createAddSolidifyMessage(addBit));
                }
                messageDto.add(message);
            }
        }
        // Updates and inserts are written once, after all orgs are computed, in the caller's lock
        // and transaction.
        BaseDataUseRelUpdateEngine.update(updates, entity);
        BaseDataUseRelUpdateEngine.insert(inserts, entity);
        if (asyncRecord) {
            // Messages are published only after both writes return.
            publish(messageDto);
        }
    }
}
