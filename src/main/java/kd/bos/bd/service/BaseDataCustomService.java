/*
 * Individualization of base data under the new (bitmap) model, and the lookups of individualized
 * copies that the delete and import checks need. A copy is cloned from its original, created by
 * the use organization, keeps the original's master id, points at the original through sourcedata
 * and srcindex, and gets a bit index of its own. Saving the copies and swapping the original's bit
 * for the copy's bit in the use organization's use-relation bitmap happen under the entity's lock
 * in one transaction, so the organization never sees both or neither.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料个性化（新模型）
 */
public class BaseDataCustomService extends AbstractBaseDataService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCustomService.class);

    public BaseDataCustomService(String entity) {
        // An empty entity number is rejected before init is called.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        super.init(entity);
    }

    /**
     * 自由分配策略下的个性化
     *
     * @param useOrgId 使用组织
     * @param dataIds  已校验的原数据ID
     * @param service  管控插件，可为空
     */
    public void executeIndividualizeOnFreeStrategy(Long useOrgId, List<Long> dataIds, IBaseDataCtrlPlugin service) {
        // The originals are loaded in full with the entity's type, because each copy is cloned
        // from one of them.
        DynamicObject[] originals = BusinessDataServiceHelper.load(dataIds.toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        CloneUtils cloneUtils = new CloneUtils(true, true);
        IndividualizeService individualizeService = new IndividualizeService(entity);
        List<DynamicObject[]> dataList = new ArrayList<>(originals.length);
        Map<Long, Long> data2CreateOrgMap = new HashMap<>(originals.length);
        Map<Long, DynamicObject> individualizeMap = new HashMap<>(originals.length);
        for (DynamicObject original : originals) {
            DynamicObject custom = (DynamicObject) cloneUtils.clone(original);
            // Clearing the id lets the save give the copy a new one. The copy belongs to the use
            // org and keeps the original's master id, which ties it to the original.
            custom.set("id", null);
            custom.set("createorg", useOrgId);
            custom.set("org_id", useOrgId);
            custom.set(masterIdPropName, original.getLong(masterIdPropName));
            // 树形分录主键、受控属性值与个性化逻辑保持一致
            individualizeService.individualizeSupplement(original, custom, useOrgId);
            dataList.add(new DynamicObject[]{original, custom});
            Long originalId = (Long) original.getPkValue();
            // Both maps are keyed by the original's id, one holding its creating org and the other
            // its copy. The hooks around the save receive them together with the use org.
            data2CreateOrgMap.put(originalId, getLongPropertyFromDynamicObject(original, "createorg"));
            individualizeMap.put(originalId, custom);
        }
        // The service passed in is optional and is called before and after the save. After that,
        // the entity's own control plugin, when present, is given each copy through handleModify.
        if (null != service) {
            service.beforeSaveIndividualizeData(entity, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        saveCustomData(useOrgId, dataList);
        if (null != service) {
            service.afterSaveIndividualizeData(entity, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        IBaseDataCtrlPlugin plugin = getBaseDataCtrlPlugin(entity);
        if (null != plugin) {
            individualizeMap.values().forEach(plugin::handleModify);
        }
    }

    /**
     * 保存个性化数据，并将使用组织的使用关系由原数据切换为个性化数据
     *
     * @param useOrgId 使用组织
     * @param dataList 原数据与个性化数据对：{原数据, 个性化数据}
     */
    public void saveCustomData(Long useOrgId, List<DynamicObject[]> dataList) {
        // An empty list returns before the lock or a transaction is taken.
        if (dataList.isEmpty()) {
            return;
        }
        DynamicObject[] customs = new DynamicObject[dataList.size()];
        RoaringBitmap srcBit = new RoaringBitmap();
        for (int i = 0; i < customs.length; i++) {
            DynamicObject original = dataList.get(i)[0];
            DynamicObject custom = dataList.get(i)[1];
            // The copy records the original's creating org, its id and the use org. Its bitindex
            // is set to 0 so the clone does not keep the original's index.
            custom.set("srccreateorg", getLongPropertyFromDynamicObject(original, "createorg"));
            custom.set("useorg", useOrgId);
            custom.set("sourcedata", original.getPkValue());
            custom.set("bitindex", 0);
            // srcBit gathers the originals' indexes, which the use org will stop using.
            srcBit.add(original.getInt("bitindex"));
            customs[i] = custom;
        }
        // The lock is the entity's shared one. It is held across index generation, the save and
        // the bitmap change, and released in finally after the transaction handle is closed.
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entity));
        lock.lock();
        TXHandle tx = TX.required("individualize_base_data");
        try {
            // 新数据生成自身的 bitindex，srcindex 指向原数据的 bitindex
            generateBaseDataBitIndexAndSourceId(customs, entity);
            RoaringBitmap customBit = new RoaringBitmap();
            for (int i = 0; i < customs.length; i++) {
                // srcindex is set after generation, so it ends as the original's bitindex.
                // customBit gathers the new indexes the use org will use instead.
                customs[i].set("srcindex", dataList.get(i)[0].getInt("bitindex"));
                customBit.add(customs[i].getInt("bitindex"));
            }
            SaveServiceHelper.save(customs);
            // The bitmap is changed only after the copies are saved. An error in either marks the
            // transaction for rollback, so the copies and the bitmap change stand or fall
            // together.
            updateUseRelBit(useOrgId, srcBit, customBit);
        } catch (Exception e) {
            tx.markRollback();
            LOGGER.error("个性化保存使用关系信息失败...", e);
            throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("个性化发生异常，请联系管理员。",
                    "BaseDataCustomService_0", BOS_BD_BUSINESS)));
        } finally {
            // Closing the transaction before unlocking ends it before another holder of the lock
            // can read the bitmap.
            tx.close();
            lock.unlock();
        }
    }

    /**
     * 使用组织去掉原数据的 bit，加上个性化数据的 bit
     */
    private void updateUseRelBit(Long useOrgId, RoaringBitmap srcBit, RoaringBitmap customBit) throws Exception {
        BaseDataUseRelBit useRelBit = BaseDataUseRelQueryEngine
                .getRelBitMapByOrgIds(Collections.singleton(useOrgId), entity).get(useOrgId);
        // An org with no _bit row gets a new row holding a clone of customBit, so the stored
        // bitmap and the one put in the message are separate objects.
        if (null == useRelBit || null == useRelBit.getBit()) {
            useRelBit = new BaseDataUseRelBit();
            useRelBit.setOrgId(useOrgId);
            useRelBit.setBit(customBit.clone());
            BaseDataUseRelUpdateEngine.insert(Collections.singletonList(useRelBit), entity);
        } else {
            RoaringBitmap bit = useRelBit.getBit();
            // For example, with bitmap {3, 7, 9}, originals {7} and copies {15}, andNot gives {3,
            // 9} and or gives {3, 9, 15}.
            bit.andNot(srcBit);
            bit.or(customBit);
            bit.runOptimize();
            BaseDataUseRelUpdateEngine.update(Collections.singletonList(useRelBit), entity);
        }
        // When records go out asynchronously, one message for the use org carries the removal of
        // srcBit first and then the addition of customBit.
        if (asyncRecord()) {
            BaseDataSolidifyMessageDTO messageDto = new BaseDataSolidifyMessageDTO(1);
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entity, useOrgId);
            message.add(createDelSolidifyMessage(srcBit));
            message.add(createAddSolidifyMessage(customBit));
            messageDto.add(message);
            publish(messageDto);
        }
    }

    /**
     * 父级在其他组织下存在下级资料或个性化数据的组织
     *
     * @param parent      父级数据
     * @param createOrgId 新增下级的创建组织
     * @return key：组织ID、value：组织名称
     */
    public Map<Long, String> getCustomOrgInfo(DynamicObject parent, Long createOrgId) {
        Object parentId = parent.getPkValue();
        DynamicObjectCollection parentRows = QueryServiceHelper.query(entity, masterIdPropName,
                new QFilter[]{new QFilter("id", "=", parentId)});
        // A parent id with no row returns an empty map.
        if (parentRows.isEmpty()) {
            return Collections.emptyMap();
        }
        Set<Long> orgIds = new HashSet<>(16);
        // Only records created by orgs other than createOrgId count.
        QFilter otherOrg = new QFilter("createorg", "!=", createOrgId);
        // 父级的个性化数据
        QFilter[] customFilters = {new QFilter(masterIdPropName, "=", parentRows.get(0).getLong(masterIdPropName)),
                QFilter.sqlExpress("id", "!=", masterIdFieldName), otherOrg};
        // The sqlExpress compares the id column with the master-id column, so the row whose id
        // equals the master id, the original, is left out and only its copies remain.
        QueryServiceHelper.query(entity, "createorg", customFilters).forEach(r -> orgIds.add(r.getLong("createorg")));
        // 其他组织在父级下创建的下级
        QFilter[] childFilters = {new QFilter("parent", "=", parentId), otherOrg};
        // Children are found by parent id, so only direct children are counted.
        QueryServiceHelper.query(entity, "createorg", childFilters).forEach(r -> orgIds.add(r.getLong("createorg")));
        // When no orgs are found, bos_org is not queried.
        if (orgIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, String> orgInfo = new HashMap<>(orgIds.size());
        // An org id with no bos_org row has no entry in the map.
        QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)})
                .forEach(org -> orgInfo.put(org.getLong("id"), org.getString("name")));
        return orgInfo;
    }
}
