/*
 * Shared base for base-data services that track which business organizations may use which
 * base-data records, with each record identified by an integer bit index and each organization's
 * usable records held as a RoaringBitmap. Subclasses first call init or setEntity so the entity,
 * master-id names and number path are set. Indexes are handed out under a distributed lock, then
 * spread across the organization tree by assign or share rules, and merged into the usage-relation
 * store. OpDataContext gathers per-operation indexes and turns them into per-organization bitmaps
 * for solidify messages, and operation-log helpers record each change.
 */
package kd.bos.bd.service;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.pojo.BaseDataSolidifyMessage;
import kd.bos.bd.pojo.BaseDataSolidifyMessageDTO;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.pojo.SolidifyMessage;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * 基础资料相关的抽象类
 */
@SdkInternal
public abstract class AbstractBaseDataService extends AbstractBaseService {

    private static final Log LOGGER = LogFactory.getLog(AbstractBaseDataService.class);

    /**
     * 基础资料的唯一标识字段
     */
    private static final String FIELD_BASE_DATA_ID = "basedataid";
    private static final String PLUGIN = "plugin";

    /**
     * Column paths queried on bos_org_structure: the parent organization, the enabled flag, the
     * organization view and the organization itself.
     */
    static final String FILED_PARENT_ID = "parent.id";
    static final String FILED_ORG_ENABLE = "org.enable";
    static final String FILED_VIEW_ID = "view.id";
    static final String FILED_ORG_ID = "org.id";

    /**
     * 基础资料实体名称
     */
    protected String entity;

    /**
     * 基础资料主键属性名
     */
    protected String masterIdPropName;

    /**
     * 基础资料主键字段名
     */
    protected String masterIdFieldName;

    /**
     * number属性路径，第三方标识类型实体下为masterid.number
     */
    protected String numberField = "number";

    /**
     * @param entity 实体编码
     */
    protected void init(String entity) {
        // Later lookups such as selectCustomDataCollection rely on these names, so init must run
        // before them.
        this.entity = entity;

        // 设置主表主键属性名
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);

        //设置主表主键字段名
        this.masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);

        // 第三方标识类型实体的number属性路径不同
        if (StringUtils.isNotBlank(entity) && isOtherMasterIdType(entity)) {
            // numberField is only ever assigned here, so it keeps its earlier value when the new
            // entity is not of this master-id type.
            numberField = "masterid.number";
        }
    }

    /**
     * 设置实体基础信息
     *
     * @param entity
     */
    void setEntity(String entity) {
        // Null and empty are rejected, but a blank string passes this check and is handed to init.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }
        // Re-initialises only when the entity changes, so repeated calls for the same entity skip
        // the metadata lookups.
        if (StringUtils.isBlank(this.entity) || !this.entity.equals(entity)) {
            init(entity);
        }
    }

    /**
     * 是否是第三方标识类型实体
     *
     * @param entity 实体编码
     * @return true 是
     */
    static boolean isOtherMasterIdType(String entity) {
        if (StringUtils.isBlank(entity)) {
            return false;
        }

        // Anything that is not a BasedataEntityType yields false; for base-data types only a
        // master-id type of 2 yields true.
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            return 2 == basedataEntityType.getMasteridType();
        }
        return false;
    }

    /**
     * 生成标识bit和标识srcindex，写入更改类操作
     *
     * @param objs     保存的新增增量数据
     * @param entityId 实体Id
     */
    public void generateBaseDataBitIndexAndSourceId(DynamicObject[] objs, String entityId) {
        // The lock is keyed by entity, so two saves of the same entity cannot read the same
        // maximum index and hand out duplicate bit indexes.
        String lockKey = this.getGenIndexLockKey(entityId);
        DLock lock = DLock.create(lockKey);
        lock.lock();
        try {
            boolean bitIndexHasChange = false;
            // bitIndex starts from the value getMaxBitIndex returns and is pre-incremented, so the
            // first new index is that value plus one. Example: it returns 10 and the objects hold
            // bitindex 0, 5, 0; the first and third get 11 and 12 and the second keeps 5.
            int bitIndex = this.getMaxBitIndex(entityId, objs.length);
            for (DynamicObject obj : objs) {
                //兼容处理，重算标识时，数据库可能没加sourcedata，srcindex，bitindex
                newModelPropValidate(obj, "sourcedata");
                Object sourceId = obj.get("sourcedata");
                // A record with no source yet (null or 0) becomes its own source by taking its
                // primary key.
                if (null == sourceId || (long) sourceId == 0) {
                    obj.set("sourcedata", obj.getPkValue());
                }
                newModelPropValidate(obj, "bitindex");
                int index = obj.getInt("bitindex");
                // Only objects whose bitindex is still 0 get a new index, and srcindex is set to
                // the same value so both start equal.
                if (0 == index) {
                    newModelPropValidate(obj, "srcindex");
                    bitIndex++;
                    obj.set("bitindex", bitIndex);
                    obj.set("srcindex", bitIndex);
                    bitIndexHasChange = true;
                }
            }
            // After the loop bitIndex holds the last index assigned (12 in the example), which is
            // written to the cache; if nothing was assigned the cache is left alone.
            if (bitIndexHasChange) {
                this.updateBaseDataBitIndexCache(entityId, String.valueOf(bitIndex));
            }
        } finally {
            // Unlocking in finally releases the lock even when newModelPropValidate throws
            // part-way through.
            lock.unlock();
        }
    }

    /**
     * 兼容处理，旧模型不处理。
     *
     * @param obj
     * @param prop
     */
    private void newModelPropValidate(DynamicObject obj, String prop) {
        // Throws a KDBizException instead of returning false, so any object whose type lacks the
        // property stops the whole batch.
        boolean existProp = false;
        try {
            IDataEntityType dt = obj.getDataEntityType();
            if (null == dt) {
                existProp = false;
            } else {
                IDataEntityProperty property = dt.getProperties().get(prop);
                existProp = null != property;
            }
        } catch (Exception e) {
            // When metadata access itself fails, the error is logged here with the cause and again
            // below before the exception is thrown.
            LOGGER.error(prop + "属性不存在.", e);
            existProp = false;
        }
        if (!existProp) {
            LOGGER.error(prop + "属性不存在.");
            throw new KDBizException(
                    ResManager.loadKDString("新模型字段缺失，不支持新模型，请联系管理员。", "AbstractBaseDataService_4", "bos-bd-business"));
        }
    }

    /**
     * 返回组织的直接下级非统一管控组织
     *
     * @param orgViewId    组织视图Id
     * @param parentOrgIds 父组织Id列表
     * @return K-V = 组织Id-下级组织Id列表
     */
    Map<Long, List<Long>> getDirectSubUnCuOrgMapping(Long orgViewId, Collection<Long> parentOrgIds) {
        // Returns direct children that are not control units, keyed by parent; parents with no
        // such child are absent from the map.
        return this.getDirectSubOrgMapping(orgViewId, parentOrgIds, Boolean.FALSE);
    }

    /**
     * 返回指定组织的直接下级统一管控组织列表
     *
     * @param orgViewId   组织视图Id
     * @param parentOrgId 父组织Id
     * @return 下级组织Id列表
     */
    List<Long> getDirectSubCuOrgList(Long orgViewId, Long parentOrgId) {
        Map<Long, List<Long>> listMap = this.getDirectSubOrgMapping(orgViewId, Collections.singletonList(parentOrgId), Boolean.TRUE);
        List<Long> orgList = listMap.get(parentOrgId);
        // getDirectSubOrgMapping leaves out parents without matching children, so a missing key is
        // turned into an empty list rather than null.
        if (null == orgList) {
            return new ArrayList<>(0);
        }
        return orgList;
    }

    /**
     * 返回组织的直接下级统一管控组织
     *
     * @param orgViewId     组织视图Id
     * @param parentOrgIds  父组织Id列表
     * @return K-V = 组织Id-下级组织Id列表
     */
    public Map<Long, List<Long>> getDirectSubCuOrgMapping(Long orgViewId, Collection<Long> parentOrgIds) {
        return this.getDirectSubOrgMapping(orgViewId, parentOrgIds, Boolean.TRUE);
    }

    /**
     * 返回全部下级统一管控组织，并且返回本身
     *
     * @param viewId 组织视图Id
     * @param baseOrgIds  基准组织
     * @return  返回(组织Id, 基准组织下级组织Id列表)，list中包含基准组织本身
     */
    protected Map<Long, List<Long>> getAllSubCuOrgMapping(Long viewId, List<Long> baseOrgIds) {
        // Per the method's contract each list includes the base organization; the non-control-unit
        // members are removed from these lists in place further down.
        Map<Long, List<Long>> subordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId, baseOrgIds, true);
        List<Long> orgIds = new ArrayList<>(10);
        subordinateOrgMap.values().forEach(orgIds::addAll);
        ORM orm = ORM.create();
        List<Long> unCuSubOrgIds = new ArrayList<>(10);
        // Only organizations already found in the subordinate map are checked, so the query stays
        // limited to these ids.
        QFilter[] filters = {new QFilter(FILED_VIEW_ID, "=", viewId),
                new QFilter(FILED_ORG_ID, "in", orgIds),
                new QFilter("isctrlunit", "=", Boolean.FALSE)};
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID, filters)) {
            for (Row row : ds) {
                if (row.getLong(FILED_ORG_ID) != null) {
                    unCuSubOrgIds.add(row.getLong(FILED_ORG_ID));
                }
            }
        }
        for (List<Long> value : subordinateOrgMap.values()) {
            // Any base organization that is itself not a control unit is removed here as well.
            value.removeAll(unCuSubOrgIds);
        }
        return subordinateOrgMap;
    }

    /**
     * 返回基础资料对应的标识值Id
     *
     * @param baseDataIds 基础资料Id
     * @return Key = 基础资料标识值，Value = 数据Id
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(Collection<Long> baseDataIds, String entity) {
        // Delegates to the filter-based overload with an id-in filter on the given ids.
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", baseDataIds)};
        return getBaseDataBitIndex2IdMap(filters, entity);
    }

    /**
     * 根据filters查询基础资料对应的标识值Id
     *
     * @param filters 查询条件
     * @return Key = 基础资料标识值，Value = 数据Id
     */
    Map<Integer, Long> getBaseDataBitIndex2IdMap(QFilter[] filters, String entity) {
        // A null filter array returns an immutable empty map rather than querying the whole
        // entity.
        if (null == filters) {
            return Collections.emptyMap();
        }
        // 查询参数
        String selectFields = "id, bitindex";
        DynamicObjectCollection query = QueryServiceHelper.query(entity, selectFields, filters);
        Map<Integer, Long> indexMap = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            // Keyed by bit index, so if two rows share an index the later row overwrites the
            // earlier one; rows with no index appear under key 0.
            indexMap.put(dynamicObject.getInt("bitindex"), dynamicObject.getLong("id"));
        }
        return indexMap;
    }

    /**
     * 返回基础资料对应的标识值
     *
     * @param baseDataIds 基础资料Id
     * @return K-V = 基础资料Id-标识值
     */
    public Map<Long, Integer> getBaseDataId2BitIndexMap(Collection<Long> baseDataIds, String entity) {
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", baseDataIds)};
        DynamicObjectCollection query = QueryServiceHelper.query(entity, "id, bitindex", filters);
        Map<Long, Integer> indexMap = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            // Reverse of getBaseDataBitIndex2IdMap: keyed by id, so every queried record keeps its
            // own entry.
            indexMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("bitindex"));
        }
        return indexMap;
    }

    /**
     * 保存或更新标识关系表
     *
     * @param rel              key(业务组织) - value(标识集合)
     * @param entityId         基础资料实体主键
     * @throws Exception 抛出异常
     */
    protected void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entityId) throws Exception {
        // Duplicate indexes in a list collapse because each list is turned into a bitmap.
        Map<Long, BaseDataUseRelBit> newBitRelMap = new HashMap<>(rel.size());
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            BaseDataUseRelBit bitRel = new BaseDataUseRelBit();
            bitRel.setOrgId(orgId);
            RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()));
            bit.runOptimize();
            bitRel.setBit(bit);
            newBitRelMap.put(orgId, bitRel);
        }
        // 去掉应当更新的
        Map<Long, BaseDataUseRelBit> dataUseRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(rel.keySet(), entityId);
        List<BaseDataUseRelBit> needUpdateList = new ArrayList<>(10);
        for (Map.Entry<Long, BaseDataUseRelBit> entry : dataUseRelBitMap.entrySet()) {
            BaseDataUseRelBit remove = newBitRelMap.remove(entry.getKey());
            if (null != remove) {
                BaseDataUseRelBit value = entry.getValue();
                // OR-merges in place on the loaded object, so existing bits are kept and only new
                // ones are added.
                value.getBit().or(remove.getBit());
                needUpdateList.add(value);
            }
        }
        // 保存直接更新的
        BaseDataUseRelUpdateEngine.update(needUpdateList, entityId);
        // 保存新增的
        BaseDataUseRelUpdateEngine.insert(newBitRelMap.values(), entityId);
    }

    /**
     * 处理分配类型的基础资料放入map
     *
     * @param rel              key(业务组织) - value(标识集合)
     * @param assignTypeBdMap  统一管控组织下基础资料分配类型的列表
     * @param viewId           组织视图Id
     */
    void handleAssignTypeBaseData(Map<Long, List<Integer>> rel, Map<Long, List<Integer>> assignTypeBdMap, Long viewId) {
        if (CollectionUtils.isEmpty(assignTypeBdMap)) {
            return;
        }
        // 统一管控组织 -> 下级非统一管控组织列表
        Map<Long, List<Long>> unCuOrgMapping = this.getDirectSubUnCuOrgMapping(viewId, assignTypeBdMap.keySet());
        for (Map.Entry<Long, List<Long>> entry : unCuOrgMapping.entrySet()) {
            // 下级非统一管控组织
            List<Long> childOrgIds = entry.getValue();
            if (CollectionUtils.isEmpty(childOrgIds)) {
                continue;
            }
            // 获取选中的统一管控组织数据标识列表
            List<Integer> indexArr = assignTypeBdMap.get(entry.getKey());
            // 将数据分配到直接下级非统一管控组织
            childOrgIds.forEach(orgId -> {
                // Lists are appended rather than replaced, so a child reached from several parents
                // collects all their indexes, duplicates included; saveOrUpdateRelBit later
                // removes the duplicates through the bitmap.
                List<Integer> rels = rel.computeIfAbsent(orgId, k -> new ArrayList<>(indexArr.size()));
                rels.addAll(indexArr);
            });
        }
    }

    /**
     * 处理共享类型的基础资料放入map
     *
     * @param rel              key(业务组织) - value(标识集合)
     * @param shareTypeBdMap   统一管控组织下基础数据共享类型的列表
     * @param viewId           组织视图Id
     */
    protected void handleShareTypeBaseData(Map<Long, List<Integer>> rel, Map<Long, List<Integer>> shareTypeBdMap, Long viewId) {
        if (CollectionUtils.isEmpty(shareTypeBdMap)) {
            return;
        }
        // 统一管控组织下的所有下级统一管控组织Id
        for (Map.Entry<Long, List<Integer>> entry : shareTypeBdMap.entrySet()) {
            Long currOrgId = entry.getKey();
            // One organization query per source entry, each covering every subordinate control
            // unit of that organization.
            Collection<Long> allChildOrgIds = this.getAllCuSubordinateOrgIds(viewId, currOrgId);
            if (CollectionUtils.isEmpty(allChildOrgIds)) {
                continue;
            }
            // 获取选中的统一管控组织数据标识列表
            List<Integer> indexArr = entry.getValue();
            // 将数据分配到全部下级统一管控组织
            allChildOrgIds.forEach(orgId -> {
                List<Integer> rels = rel.computeIfAbsent(orgId, k -> new ArrayList<>(indexArr.size()));
                rels.addAll(indexArr);
            });
        }
    }

    /**
     * 返回组织的直接下级组织
     *
     * @param orgViewId     组织视图Id
     * @param parentOrgIds  父组织Id列表
     * @return K-V = 组织Id-下级组织Id列表
     */
    private Map<Long, List<Long>> getDirectSubOrgMapping(Long orgViewId, Collection<Long> parentOrgIds, Boolean isCtrlUnit) {
        ORM orm = ORM.create();
        Map<Long, List<Long>> result = new HashMap<>(parentOrgIds.size());
        QFilter[] filters = {new QFilter(FILED_VIEW_ID, "=", orgViewId),
                new QFilter(FILED_PARENT_ID, "in", parentOrgIds),
                new QFilter(FILED_ORG_ENABLE, "=", Boolean.TRUE),
                new QFilter("isctrlunit", "=", isCtrlUnit),
                new QFilter("isfreeze", "=", Boolean.FALSE)};
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID + "," + FILED_PARENT_ID, filters)) {
            for (Row row : ds) {
                Long childOrgId = row.getLong(FILED_ORG_ID);
                if (null != childOrgId) {
                    Long parentId = row.getLong(FILED_PARENT_ID);
                    // Children are grouped under their parent id, so one query serves any number
                    // of parents.
                    List<Long> childOrgIds = result.computeIfAbsent(parentId, k -> new ArrayList<>(10));
                    childOrgIds.add(childOrgId);
                }
            }
        }
        return result;
    }

    /**
     * 从数据库查询自定义数据，key=创建组织ID, value=源头基础资料ID集合
     *
     * @param dataIds 基础资料ID列表
     * @return personal data map
     */
    Map<Long, Set<Long>> selectCustomDataFromDb(String entity, Collection<Long> dataIds) {
        Map<Long, Set<Long>> personalDataMap = new HashMap<>(16);
        // Groups the rows by creating organization, gathering the source records each organization
        // has its own copy of.
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "createorg, sourcedata");
        for (DynamicObject baseData : collection) {
            Long creator = baseData.getLong("createorg");
            Long source = baseData.getLong("sourcedata");
            personalDataMap.computeIfAbsent(creator, k -> new HashSet<>(16)).add(source);
        }
        return personalDataMap;
    }

    /**
     * 获取自定义数据源Id集合
     *
     * @param entity  实体唯一标识
     * @param dataIds 源头Id列表
     * @return 自定义数据ID集合
     */
    public Set<Long> selectCustomDataIds(String entity, Collection<Long> dataIds) {
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "sourcedata");
        // Returns an immutable empty set when nothing matches, and a new mutable set otherwise.
        if (collection.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> customDataIds = new HashSet<>(collection.size());
        collection.forEach(data -> customDataIds.add(data.getLong("sourcedata")));
        return customDataIds;
    }

    /**
     * 获取基础资料自定义数据数据
     *
     * @param dataIds 源头数据Id集合
     * @return K-V = 自定义数据Id, 自定义数据对应的组织集合
     */
    public Map<Long, Set<Long>> selectCustomDataMap(String entity, Collection<Long> dataIds) {
        DynamicObjectCollection collection = selectCustomDataCollection(entity, dataIds, "id, createorg");
        if (collection.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> customData2OrgMap = new HashMap<>(16);
        for (DynamicObject baseData : collection) {
            Long dataId = baseData.getLong("id");
            Long orgId = baseData.getLong("createorg");
            // Each copy id normally has one creating organization, hence the set capacity of 1.
            customData2OrgMap.computeIfAbsent(dataId, k -> new HashSet<>(1)).add(orgId);
        }
        return customData2OrgMap;
    }

    /**
     * 查询自定义数据集合
     *
     * @param entity 实体唯一标识
     * @param dataIds 基础资料ID列表
     * @return 自定义数据集合
     */
    DynamicObjectCollection selectCustomDataCollection(String entity, Collection<Long> dataIds, String selectFields) {
        // Matches rows that point to one of the given sources but whose id differs from their own
        // master-id column, so rows that are their own master are excluded.
        QFilter[] filters = new QFilter[]{new QFilter("sourcedata",
                "in", dataIds),
                QFilter.sqlExpress("id", "!=", getMasterIdFieldName(entity))};
        return QueryServiceHelper.query(entity, selectFields, filters);
    }

    /**
     * 获取数据标识
     *
     * @return 位图基础数据的masterIdFieldName
     */
    private String getMasterIdFieldName(String entity) {
        // Lazily runs init, which also replaces this.entity; once the name is set, it is returned
        // whatever entity is passed.
        if (null == this.masterIdFieldName) {
            init(entity);
        }
        return this.masterIdFieldName;
    }

    /**
     * 将List类型转成数组类型
     *
     * @param intPackList 需要转类型的源List
     * @return 从List中收集int组装起来的数组，且下标和List对应
     */
    int[] covertIntegerList2IntArr(Collection<Integer> intPackList) {
        // Null or empty input gives a zero-length array; otherwise the array follows the
        // collection's iteration order.
        if (CollectionUtils.isEmpty(intPackList)) {
            return new int[0];
        }
        int[] result = new int[intPackList.size()];
        int i = 0;
        for (Integer integer : intPackList) {
            result[i] = integer;
            i++;
        }
        return result;
    }

    /**
     * 将int数组转换为Set集合
     *
     * @param array int数组
     * @return 结果集合
     */
    Set<Integer> coverIntArr2Collection(int[] array) {
        // Null or empty input gives an immutable empty set; duplicates in the array collapse.
        if (null == array || array.length == 0) {
            return Collections.emptySet();
        }
        Set<Integer> result = new HashSet<>(array.length);
        for (int value : array) {
            result.add(value);
        }
        return result;
    }

    /**
     * A referenced object yields its primary key, or its "id" field when the key is null; a Long
     * is returned as is; anything else, null included, yields 0L.
     */
    public static Long getLongPropertyFromDynamicObject(DynamicObject dynamicObject, String property) {
        Object value = dynamicObject.get(property);
        if (value instanceof DynamicObject) {
            DynamicObject dyn = (DynamicObject) value;
            return null == dyn.getPkValue() ? dyn.getLong("id") : (Long) dyn.getPkValue();
        } else if (value instanceof Long) {
            return (Long) value;
        } else {
            return 0L;
        }
    }

    /**
     * 获取新模型的Long值
     *
     * @param data 模型的值
     * @return Long数据
     */
    Long getLongDataFromDynamicObject(Object data) {
        // Unlike the static variant, other types are parsed from their string form, so an Integer
        // 5 or the string "5" gives 5L and non-numeric text throws NumberFormatException.
        if (null == data) {
            return 0L;
        }
        if (data instanceof DynamicObject) {
            return null == ((DynamicObject) data).getPkValue() ? ((DynamicObject) data).getLong("id") : (Long) ((DynamicObject) data).getPkValue();
        } else if (data instanceof Long) {
            return (Long) data;
        } else {
            return Long.valueOf(data.toString());
        }
    }

    /**
     * 添加新增标识到组织使用关系中
     *
     * @param entity    基础资料实体
     * @param indexArr  需要添加的标识值数组
     * @param updates   需要更新的数据
     * @param inserts   需要新增的数据
     * @param orgIds    需要添加标识的组织
     * @throws Exception 抛出异常对象
     */
    void addNewBitToOrgUseRel(String entity, int[] indexArr, List<BaseDataUseRelBit> updates,
                              List<BaseDataUseRelBit> inserts, Collection<Long> orgIds) throws Exception {
        // Results go into the caller's updates and inserts lists; nothing is saved here.
        Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        newBit.runOptimize();
        for (Long orgId : orgIds) {
            // Entries are removed as they are used, so an orgId repeated in orgIds finds no stored
            // row the second time and is added to inserts.
            BaseDataUseRelBit relBit = useRelBitMap.remove(orgId);
            if (null == relBit) {
                relBit = new BaseDataUseRelBit();
                relBit.setOrgId(orgId);
                // Every inserted entry holds the same newBit instance, not its own copy.
                relBit.setBit(newBit);
                inserts.add(relBit);
                continue;
            }
            RoaringBitmap bit = relBit.getBit();
            // Existing bitmaps are changed in place by adding the new indexes, then queued for
            // update.
            bit.add(indexArr);
            bit.runOptimize();
            updates.add(relBit);
        }
    }

    /**
     * 从业务组织使用关系中删除标识
     *
     * @param entity    基础资料实体
     * @param indexArr  需要取消的标识值数组
     * @param orgIds    需要取消的组织
     * @param updates   需要更新的数据
     * @throws Exception 抛出异常对象
     */
    void deleteBitFromOrgUseRel(String entity, int[] indexArr, List<Long> orgIds, List<BaseDataUseRelBit> updates) throws Exception {
        // Organizations without a stored row are skipped, because there are no bits to remove.
        Map<Long, BaseDataUseRelBit> deleteBitRelMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(orgIds, entity);
        RoaringBitmap newBit = RoaringBitmap.bitmapOf(indexArr);
        newBit.runOptimize();
        for (Long orgId : orgIds) {
            BaseDataUseRelBit relBit = deleteBitRelMap.remove(orgId);
            if (null != relBit) {
                RoaringBitmap bit = relBit.getBit();
                // andNot clears only the given indexes. Example: stored {1,2,5} minus {2,7} gives
                // {1,5}; an entry that ends up empty is still queued for update.
                bit.andNot(newBit);
                bit.runOptimize();
                updates.add(relBit);
            }
        }
    }

    /**
     * 获取组织下级统一管控组织
     *
     * @param viewId        组织视图ID
     * @param excludeOrdId  需要排除的统一管控组织
     * @return              下级统一管控组织集合
     */
    Set<Long> getAllCuSubordinateOrgIds(Long viewId, Long excludeOrdId) {
        // The result is every listed subordinate minus all non-control-unit organizations in the
        // view.
        List<Long> orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, Collections.singletonList(excludeOrdId), false, true);
        // This query is not limited to the subordinates, so it reads every non-control-unit
        // organization in the view.
        QFilter[] filters = {new QFilter(FILED_VIEW_ID, "=", viewId), new QFilter("isctrlunit", "=", Boolean.FALSE)};
        Set<Long> unCuOrgIds = new HashSet<>(16);
        try (DataSet ds = ORM.create().queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID, filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong(FILED_ORG_ID);
                if (orgId != null) {
                    unCuOrgIds.add(orgId);
                }
            }
        }
        Set<Long> result = new HashSet<>(orgIds);
        result.removeAll(unCuOrgIds);
        return result;
    }

    /**
     * 获取指定组织视图下的全部统一管控组织
     *
     * @param viewId        组织视图Id
     * @param excludeOrdId  需要排除的统一管控组织
     * @return              统一管控组织集合
     */
    Set<Long> getAllCuOrgByViewId(Long viewId, Long excludeOrdId) {
        // Returns a mutable HashSet, which buildUseOrgBitmap relies on when it removes
        // share-source organizations.
        QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter("isctrlunit", "=", Boolean.TRUE)};
        Set<Long> orgIds = new HashSet<>(16);
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(AbstractBaseDataService.class.getName(), "bos_org_structure", FILED_ORG_ID, filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong(FILED_ORG_ID);
                // With a null excludeOrdId nothing is filtered out, since equals(null) is false.
                if (orgId != null && !orgId.equals(excludeOrdId)) {
                    orgIds.add(orgId);
                }
            }
        }
        return orgIds;
    }

    /**
     * 获取基础资料控制类
     *
     * @param entityType 实体类型
     * @return 基础资料控制类
     */
    IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityType) {
        // The cached value is a class name or the marker "DATA_LOADED", which records that the
        // lookup was done and found no plugin, so the query does not run again.
        String baseDataCtrlPluginStr = BaseDataCtrlCache.getBaseDataCtrlPlugin(entityType);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(baseDataCtrlPluginStr)) {
            if ("DATA_LOADED".equals(baseDataCtrlPluginStr)) {
                return null;
            }
            try {
                // A new plugin instance is created by reflection on every call; a class that
                // cannot be loaded or created is logged and gives null.
                return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        } else {
            // Cache miss: reads the strategy table and uses the plugin of the first matching row
            // only.
            QFilter[] filters = {new QFilter(FIELD_BASE_DATA_ID, "=", entityType)};
            DynamicObjectCollection collection = QueryServiceHelper.query("bd_bddefctrlstrtgy", PLUGIN, filters);
            if (!CollectionUtils.isEmpty(collection)
                    && org.apache.commons.lang3.StringUtils.isNotEmpty(collection.get(0).getString(PLUGIN))) {
                baseDataCtrlPluginStr = collection.get(0).getString(PLUGIN);
                // The class name is cached before it is instantiated, so a name that fails to load
                // stays cached and fails again on later calls.
                BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, baseDataCtrlPluginStr);
                try {
                    return (IBaseDataCtrlPlugin) Class.forName(baseDataCtrlPluginStr).newInstance();
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    LOGGER.error(e.getMessage(), e);
                    return null;
                }
            } else {
                // No row or a blank plugin stores the marker, so later calls return null straight
                // from the cache.
                BaseDataCtrlCache.updateBaseDataCtrlPlugin(entityType, "DATA_LOADED");
                return null;
            }
        }
    }

    /**
     * 获取统一管控别锁KEY
     *
     * @param entity  实体ID
     * @return 锁KEY
     */
    protected static String getBaseDataUnifiedLockKey(String entity) {
        return BaseDataCommon.getBaseDataUnifiedLockKey(entity);
    }

    /**
     * 是否需要记录数据使用关系
     *
     * @param ctrlStrategy 控制方式
     * @return  true 是
     */
    boolean needWriteBitRel(String ctrlStrategy) {
        // Tree-type entities always record usage relations, whatever the strategy.
        if (isTreeTypeBaseData(this.entity)) {
            return true;
        }
        // Other entities record them for every strategy code except "6" (compared ignoring case);
        // a null strategy also gives true.
        return !"6".equalsIgnoreCase(ctrlStrategy);
    }

    /**
     * 是否为树形基础资料
     *
     * @param entity 实体ID
     * @return true 是
     */
    static boolean isTreeTypeBaseData(String entity) {
        // Three tiers: the node-local memory cache, then the shared BD_COMMON_CACHE, then the
        // metadata database. Keys include the account id, so tenants do not share answers.
        String accountId = RequestContext.get().getAccountId();
        LocalMemoryCache localCache = getLocalCache();
        String key = String.format("bd_type_%s_%s", accountId, entity);
        Object value = localCache.get(key);
        if (!Objects.isNull(value)) {
            return Boolean.parseBoolean(value.toString());
        }
        String type = String.format("bd_type_%s", accountId);
        String cacheValue = (String) BD_COMMON_CACHE.get(type, entity);
        // Values are stored as the strings "true" or "false", so a cached false is non-blank and
        // also short-circuits.
        if (StringUtils.isNotBlank(cacheValue)) {
            localCache.put(key, cacheValue);
            return Boolean.parseBoolean(cacheValue);
        }

        // The lock is per entity; the shared cache is checked again after locking, so only the
        // first waiter queries the database and the rest reuse its result.
        DLock lock = DLock.create(String.format("bd_type_judge_%s", entity));
        lock.lock();
        try {
            cacheValue = (String) BD_COMMON_CACHE.get(type, entity);
            if (StringUtils.isNotBlank(cacheValue)) {
                localCache.put(key, cacheValue);
                return Boolean.parseBoolean(cacheValue);
            }

            String selectSql = "select fnumber from t_meta_entitydesign where fnumber = ? and fistemplate = '0' "
                    + "and FINHERITPATH like '%b0d31cea000006ac%'";
            // True when at least one metadata row matches the entity number, is not a template and
            // has the given marker in its inheritance path.
            boolean isTreeType = DB.query(DBRoute.meta, selectSql,
                    new Object[]{entity}, ResultSet::next);
            // Fills the shared cache before the local one, so other nodes can skip the database
            // query.
            BD_COMMON_CACHE.put(type, entity, Boolean.toString(isTreeType));
            localCache.put(key, Boolean.toString(isTreeType));
            return isTreeType;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 数据固化管控策略下，是否支持异步处理数据
     *
     * @return true 是，false 否
     */
    protected boolean asyncRecord() {
        // 获取控制策略
        DynamicObject config = this.getCtrlStrategyConfig(this.entity);
        // 是否新模型
        boolean isNewModel = "2".equals(config.getString("upgradestatus"));
        // 是否启用固化, 是否有配置固化
        boolean enableSolidify = config.getBoolean("enablesolidify")
                && null != config.get("solidifyobj");
        // 数据固化管控策略固化消息记录只有新模型处理
        return isNewModel && enableSolidify;
    }

    /**
     * 发布数据固化标识消息
     *
     * @param messageDto 消息DTO
     */
    protected void publish(BaseDataSolidifyMessageDTO messageDto) {
        // A throwaway dynamic object is created only to read the entity type's database route key,
        // which the two-argument publish receives.
        IDataEntityType dt = ORM.create().newDynamicObject(this.entity).getDataEntityType();
        String routeKey = dt.getDBRouteKey();
        this.publish(messageDto, routeKey);
    }

    /**
     * 创建标识消息内容
     *
     * @return 标识消息
     */
    protected SolidifyMessage createAddSolidifyMessage(RoaringBitmap bit) {
        // Every add message gets a new globally unique long id and the type code "1".
        SolidifyMessage message = new SolidifyMessage(DB.genGlobalLongId(), "1");
        message.setBit(bit);
        return message;
    }

    /**
     * 创建DTO
     *
     * @param context       OpDataContext
     * @param asyncRecord     数据是否异步处理
     * @param viewId        组织视图ID
     * @return              BaseDataSolidifyMessageDTO
     */
    protected BaseDataSolidifyMessageDTO createAddMessageDto(OpDataContext context, boolean asyncRecord, Long viewId) {
        BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
        // When not asynchronous, an empty DTO is returned and the context is left as it was,
        // because buildUseOrgBitmap is never called.
        if (!asyncRecord) {
            return dto;
        }
        Map<Long, RoaringBitmap> useRelBit = context.buildUseOrgBitmap(viewId, false);
        for (Map.Entry<Long, RoaringBitmap> entry : useRelBit.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
            message.add(this.createAddSolidifyMessage(entry.getValue()));
            dto.add(message);
        }
        return dto;
    }

    BaseDataSolidifyMessageDTO createDelMessageDto(OpDataContext context, Long viewId) {
        BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
        // Passes true so the source organizations are excluded and only the organizations that
        // received shared data get delete messages.
        Map<Long, RoaringBitmap> useRelBit = context.buildUseOrgBitmap(viewId, true);
        for (Map.Entry<Long, RoaringBitmap> entry : useRelBit.entrySet()) {
            BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(this.entity, entry.getKey());
            message.add(this.createDelSolidifyMessage(entry.getValue()));
            dto.add(message);
        }
        return dto;
    }

    /**
     * 记录操作日志
     *
     * @param rel 组织关系
     * @param entity 实体ID
     * @param opKey 操作KEY
     * @param opOrg 操作组织
     */
    public void writOpLog(Map<Long, List<Integer>> rel, String entity, String opKey, Long opOrg) {
        List<AppLogInfo> logInfos = new ArrayList<>(10);
        Date opTime = new Date();
        //获取业务对象关联的应用ID
        String appId = BizAppServiceHelp.getAppIdByFormNum(entity);
        // One log entry per organization, all written in a single batch call at the end.
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            AppLogInfo appLogInfo = buildAppLogInfo(opTime, opOrg, opKey, entity, appId);
            String bitString = JSON.toJSONString(entry.getValue());
            // Long index lists are cut to their first 150 characters plus "..."; a 200-character
            // JSON string is logged as 150 characters and the ellipsis.
            bitString = 150 > bitString.length() ? bitString : bitString.substring(0, 150) + "...";
            appLogInfo.setOpDescription(String.format("%s [Org:%s, Bit:%s, Entity:%s]", opKey, orgId, bitString, entity));
            logInfos.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(logInfos);
    }

    void writUnAssignOpLogWithDataNumber(String entity, Long opOrg, String appId) {
        // Runs on the base-data thread pool, with the caller's RequestContext passed in so the
        // entry still records the caller's user, organization and client.
        BaseDataThreadPools.submit(() -> {
            Date opTime = new Date();
            MultiLangEnumBridge opName = new MultiLangEnumBridge("取消分配", "AbstractBaseDataService_2", "bos-bd-business");
            OpLogAppInfo appLogInfo = buildAppLogInfo(opTime, opOrg, "Cancel Assign", opName, entity, appId);
            appLogInfo.setOpDesc(new MultiLangEnumBridge("操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。", "AbstractBaseDataService_3", "bos-bd-business"));
            List<AppLogInfo> logs = new ArrayList<>(1);
            logs.add(appLogInfo);
            LogServiceHelper.addBatchLog(logs);
            return Boolean.TRUE;
        }, BaseDataTaskType.CTRL_OPLOG_WRITE_TASK, RequestContext.get());
    }

    OpLogAppInfo buildAppLogInfo(Date opTime, Long opOrg, String opKey, String entity, String appId) {
        OpLogAppInfo appLogInfo = buildAppLogInfo(opTime, opOrg, entity, appId);
        //操作
        appLogInfo.setOpName(opKey, BaseDataCommon.getOpName(entity, opKey));
        return appLogInfo;
    }

    OpLogAppInfo buildAppLogInfo(Date opTime, Long opOrg, String opKey, MultiLangEnumBridge opNameBridge, String entity, String appId) {
        OpLogAppInfo appLogInfo = buildAppLogInfo(opTime, opOrg, entity, appId);
        //操作
        appLogInfo.setOpName(opKey, opNameBridge);
        return appLogInfo;
    }

    OpLogAppInfo buildAppLogInfo(Date opTime, Long opOrg, String entity, String appId) {
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(userId);
        // A null opOrg falls back to the current request's organization.
        if (opOrg == null) {
            appLogInfo.setOrgID(context.getOrgId());
        } else {
            appLogInfo.setOrgID(opOrg);
        }
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        //日志记录时间
        appLogInfo.setOpTime(opTime);
        //业务对象ID
        appLogInfo.setBizObjID(entity);
        //业务对象所属的业务应用ID
        appLogInfo.setBizAppID(appId);
        return appLogInfo;
    }

    /**
     * 记录操作数据上下文
     */
    protected class OpDataContext {

        /**
         * 业务组织Id-标识列表
         */
        Map<Long, List<Integer>> currentOrgIndexes = new HashMap<>(0);

        /**
         * 共享至视图下全部统一管控组织的相关权限
         */
        Map<Long, List<Integer>> shareTypeMap = new HashMap<>(0);

        /**
         * 共享至统一管控组织下的统一管控的所有组织的相关权限
         */
        Map<Long, List<Integer>> cuShareTypeMap = new HashMap<>(0);

        public OpDataContext() {
        }

        /**
         * 当前使用的控制策略是否支持多版本
         */
        boolean isEnableVersion() {
            // Always false in this class.
            return false;
        }

        public Map<Long, List<Integer>> getCurrentOrgIndexes() {
            return currentOrgIndexes;
        }

        public Map<Long, List<Integer>> getShareTypeMap() {
            return shareTypeMap;
        }

        public Map<Long, List<Integer>> getCuShareTypeMap() {
            return cuShareTypeMap;
        }

        private void clear() {
            this.currentOrgIndexes.clear();
            this.shareTypeMap.clear();
            this.cuShareTypeMap.clear();
        }

        /**
         * 根据上下文内容构建对应的组织使用关系表
         *
         * @param viewId         组织视图Id
         * @param excludeCurrOrg 是否排除基准组织
         * @return  组织Id-标识集合
         */
        public Map<Long, RoaringBitmap> buildUseOrgBitmap(Long viewId, boolean excludeCurrOrg) {
            Map<Long, RoaringBitmap> useRelBit = new HashMap<>(16);
            // 共享给视图下全部统一管控组织
            if (!this.shareTypeMap.isEmpty()) {
                // Example: shareTypeMap {A:[1,2]} and control units {A,B,C} in the view give A, B
                // and C the bitmap {1,2}; when excluding, A is removed first, so only B and C get
                // it.
                Set<Long> allCuOrgIds = getAllCuOrgByViewId(viewId, null);
                // 排除当前组织时，去掉共享来源组织
                if (excludeCurrOrg) {
                    allCuOrgIds.removeAll(this.shareTypeMap.keySet());
                }
                shareTypeMap.values().forEach(indexes -> allCuOrgIds.forEach(e ->
                        useRelBit.computeIfAbsent(e, k -> new RoaringBitmap()).add(covertIntegerList2IntArr(indexes))));
            }
            // Runs after the view-wide share, so bits from both sources are OR-ed into the same
            // per-organization bitmap.
            addCuShareBit(viewId, excludeCurrOrg, useRelBit);
            // 选中的组织权限
            if (!excludeCurrOrg) {
                for (Map.Entry<Long, List<Integer>> entry : this.currentOrgIndexes.entrySet()) {
                    Long orgId = entry.getKey();
                    List<Integer> value = entry.getValue();
                    useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(covertIntegerList2IntArr(value));
                }
            }
            // Clearing here means a second call on the same context returns an empty map.
            this.clear();
            return useRelBit;
        }

        /**
         * 添加共享给统一管控组织的权限
         *
         * @param viewId            组织视图Id
         * @param excludeCurrOrg    是否排除当前组织
         * @param useRelBit         已经初始化的Map容器 key(orgId), value(RoaringBitmap)
         */
        private void addCuShareBit(Long viewId, boolean excludeCurrOrg, Map<Long, RoaringBitmap> useRelBit) {
            if (cuShareTypeMap.isEmpty()) {
                return;
            }
            // One subtree query for all source organizations; each list also holds the source
            // organization itself, which is why the loop below skips it when excluding.
            Map<Long, List<Long>> subCuOrgMapping = getAllSubCuOrgMapping(viewId,
                    new ArrayList<>(cuShareTypeMap.keySet()));
            for (Map.Entry<Long, List<Integer>> entry : cuShareTypeMap.entrySet()) {
                int[] indexArr = covertIntegerList2IntArr(entry.getValue());
                Long orgId = entry.getKey();
                // The source organization gets its own indexes only when it is not excluded.
                // Example: source A with subtree {A,D} and indexes [4]: not excluding gives A and
                // D {4}; excluding gives only D {4}.
                if (!excludeCurrOrg) {
                    useRelBit.computeIfAbsent(orgId, k -> new RoaringBitmap()).add(indexArr);
                }
                List<Long> subOrgIds = subCuOrgMapping.get(orgId);
                if (CollectionUtils.isEmpty(subOrgIds)) {
                    continue;
                }
                for (Long id : subOrgIds) {
                    if (excludeCurrOrg && orgId.equals(id)) {
                        continue;
                    }
                    useRelBit.computeIfAbsent(id, k -> new RoaringBitmap()).add(indexArr);
                }
            }
        }

    }

}
