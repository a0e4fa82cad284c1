/*
 * Transfers the management right of base-data records on the bitmap model from their creating org
 * to a new org. The records take the new org as creating, source-creating and managing org (where
 * the entity has those fields), and their individualized copies take it as source-creating org.
 * The records' bits move from the old creating org's usage bitmap to the new org's, and for tree
 * org-share records also from the control units below the old org to those below the new one.
 * Everything runs under the entity's unified lock in a transaction of its own; the bitmap update
 * and its solidify messages are the strategy service's.
 */
package kd.bos.bd.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 新模型下基础资料管理权转让
 */
class BaseDataDrmService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataDrmService.class);

    /**
     * 转让后数据上指向新组织的组织字段
     */
    private static final String[] ORG_PROPS = {"createorg", "srccreateorg", "org"};

    /**
     * 原创建组织
     */
    private final Long createOrgId;

    /**
     * 目标组织
     */
    private final DynamicObject newOrg;

    BaseDataDrmService(String entity, Long createOrgId, DynamicObject newOrg) {
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
        this.createOrgId = createOrgId;
        this.newOrg = newOrg;
    }

    /**
     * 转让数据管理权
     *
     * @param dataIds 数据ID
     */
    void transferDataManagementRight(List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        Long targetOrgId = (Long) newOrg.getPkValue();
        BaseDataStrategyService strategyService = new BaseDataStrategyService(entity);
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id, bitindex, ctrlstrategy", filters);
        Map<Long, Set<Integer>> removes = new HashMap<>(16);
        Map<Long, Set<Integer>> adds = new HashMap<>(16);
        Set<Integer> shareIndexes = new HashSet<>(16);
        for (DynamicObject row : rows) {
            String ctrlStrategy = row.getString("ctrlstrategy");
            int index = row.getInt("bitindex");
            if (strategyService.isInCreatorBit(ctrlStrategy)) {
                removes.computeIfAbsent(createOrgId, k -> new HashSet<>(16)).add(index);
                adds.computeIfAbsent(targetOrgId, k -> new HashSet<>(16)).add(index);
            }
            if (strategyService.isSharedToCu(ctrlStrategy)) {
                shareIndexes.add(index);
            }
        }
        if (!shareIndexes.isEmpty()) {
            Long viewId = (Long) BaseDataServiceHelper.getCtrlview(entity).getPkValue();
            Map<Long, Set<Integer>> oldShare = new HashMap<>(1);
            oldShare.put(createOrgId, shareIndexes);
            strategyService.spreadToSubCu(viewId, oldShare, removes);
            Map<Long, Set<Integer>> newShare = new HashMap<>(1);
            newShare.put(targetOrgId, shareIndexes);
            strategyService.spreadToSubCu(viewId, newShare, adds);
        }

        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        try (TXHandle tx = TX.requiresNew("bos_bd_ctrl_transfer_right")) {
            try {
                updateOrgFields(dataIds);
                strategyService.updateUseRel(removes, adds);
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("新模型管理权转让失败", e);
                String msg = ResManager.loadKDString("管理权转让失败，请联系管理员。", "BaseDataDrmService_0", "bos-bd-business");
                throw new KDBizException(e, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 数据的组织字段改为目标组织，个性化数据的原创建组织也改为目标组织
     */
    private void updateOrgFields(List<Long> dataIds) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        DynamicObject[] data = BusinessDataServiceHelper.load(dataIds.toArray(), dt);
        for (DynamicObject obj : data) {
            for (String prop : ORG_PROPS) {
                if (null != dt.getProperties().get(prop)) {
                    obj.set(prop, newOrg);
                }
            }
        }
        SaveServiceHelper.save(data);
        IDataEntityProperty srcCreateOrg = dt.getProperties().get("srccreateorg");
        if (null != srcCreateOrg) {
            SqlBuilder builder = new SqlBuilder();
            builder.append("update ").append(dt.getAlias())
                    .append(" set " + srcCreateOrg.getAlias() + " = ?", newOrg.getPkValue())
                    .append(" where ").appendIn(masterIdFieldName, dataIds.toArray())
                    .append(" and fid <> " + masterIdFieldName);
            DB.execute(DBRoute.of(dt.getDBRouteKey()), builder);
        }
    }
}
