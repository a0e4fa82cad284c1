/*
 * Copies shared base data records into records owned by one use organization. Copies are cloned
 * from the original, rekeyed, and have their controlled references pointed at records that
 * organization can use. The public individualize entry checks the batch limit, then either
 * validates and runs one batch, or validates every page under a local lock before running the
 * pages. Each batch loads the originals, clones them through copyData and sends old/new pairs to
 * batchHandleModify. The free-strategy entry takes per-record mutexes, validates, then saves
 * clones and writes the usage tables in batches inside a transaction, or hands off to
 * BaseDataCustomService for the new model.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.service.CtsyIndividualizeService;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.utils.BaseDataLocalLockUtils;
import kd.bos.bd.utils.BaseDataMutexUtils;
import kd.bos.bd.validator.BaseDataIndividualizeValidator;
import kd.bos.bd.validator.FreeStrategyIndividualizeValidator;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.TreeSubEntryType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.DataMutexResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang.StringUtils;

/**
 * 个性化服务类
 *
 */
@SdkInternal
public class IndividualizeService {
    private static final Log LOGGER = LogFactory.getLog(IndividualizeService.class);
    /**
     * Resource project key passed to ResManager for every user-facing message here.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    /**
     * Both values are fixed at construction. masterIdPropName is the property whose value the
     * clones copy from their original, and the free-strategy flow matches saved clones back to
     * their originals through it.
     */
    private final String entityId, masterIdPropName;
    /**
     * Decided once per instance. When true, the free-strategy batches are handed to
     * BaseDataCustomService and none of the table writes below run.
     */
    private final boolean isNewModel;
    /**
     * Not final because individualizeNotVerifyingRights swaps in a subclass. The swap lasts only
     * for that call, and the previous validator is restored afterwards.
     */
    private BaseDataIndividualizeValidator validator;

    /**
     * Written on each clone together with "createorg" and ORG_ID, so every organization field the
     * clone carries holds the use organization.
     */
    private static final String CREATE_ORG_ID = "createOrg_id";
    private static final String ORG_ID = "org_id";

    /**
     * Resolves the model flag, the master id property and the default validator once, so one
     * instance serves one entity.
     */
    public IndividualizeService(String entityId) {
        this.entityId = entityId;
        this.isNewModel = BaseDataCommonService.isNewModel(entityId);
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        this.validator = new BaseDataIndividualizeValidator(entityId, masterIdPropName);
    }

    /**
     * 个性化
     *
     * @param useOrgId 使用组织ID
     * @param appId    应用ID
     * @param dataIds  待个性化数据ID集合
     * @return 个性化结果
     */
    public BaseDataResponse individualize(Long useOrgId, String appId, Set<Long> dataIds) {
        // Input above the configured batch size takes the paged, locked path. Input at or below it
        // runs as a single validated batch.
        int batchSize = BaseDataCommon.getIndividualizeBatchSize();
        boolean isOverLimit = dataIds.size() > batchSize;
        // 个性化最大限制开关开启 且 超过最大个性化数量
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            return new BaseDataResponse(false,
                ResManager.getKDString("IndividualizeService_0", SYSTEM_TYPE, batchSize));
        }
        // 单次个性化数量不超过批量个性化规定的批次大小，单独个性化
        if (!isOverLimit) {
            return executeSmallIndividualize(useOrgId, appId, dataIds);
        }
        //批量个性化加本地锁
        boolean locked = false;
        // Only the large path takes the local lock and catches exceptions. Failures in the small
        // path go to the caller.
        try {
            // Returns at once instead of waiting. A second large request made while one runs gets
            // the "other batch running" response.
            locked = BaseDataLocalLockUtils.tryIvLock();
            if (locked) {
                return executeLagerIndividualize(useOrgId, appId, dataIds);
            }
            return new BaseDataResponse(false, ResManager.loadKDString("当前有其它大批量数据在执行个性化，请稍后再操作。",
                    "IndividualizeService_1", SYSTEM_TYPE, new Object[0]));
        } catch (Exception e) {
            LOGGER.error("个性化发生异常，请联系管理员。", e);
            return new BaseDataResponse(false, ResManager.loadKDString("个性化发生异常，请联系管理员。",
                    "IndividualizeService_2", SYSTEM_TYPE, new Object[0]));
        } finally {
            // Released only when this call took the lock, so a failed tryIvLock never releases
            // another caller's lock.
            if (locked) {
                BaseDataLocalLockUtils.releaseIvLock();
            }
        }
    }

    /**
     * 批量执行个性化
     *
     * @param useOrgId 使用组织ID
     * @param appId    应用ID
     * @param dataIds  待个性化数据ID列表
     * @return 个性化结果
     */
    private BaseDataResponse executeLagerIndividualize(Long useOrgId, String appId, Set<Long> dataIds) {
        //获取 配置的批处理数量和最大个性化数量 较小值
        int pageSize = Math.min(BaseDataCommon.getIndividualizeBatchSize(), 20_000);
        // Tree entities are split by TreeBaseDataCommonService.buildPageDataIds, not by plain
        // slicing. Every page is validated before any page is written, so one invalid page stops
        // the whole request with nothing changed.
        if (BaseDataCommonService.isTreeType(entityId)) {
            List<Set<Long>> batchDataIds = new TreeBaseDataCommonService(entityId).buildPageDataIds(dataIds, pageSize);
            for (Set<Long> pageDataIds : batchDataIds) {
                BaseDataResponse rsp = validator.validateIndividualize(useOrgId, appId, pageDataIds);
                if (!rsp.isSuccess()) {
                    return rsp;
                }
            }
            return batchExecuteIndividualize(useOrgId, batchDataIds);
        }

        List<Set<Long>> batchDataIds = new ArrayList<>(10);
        int size = dataIds.size();
        // Ceiling division. For example, 45 000 ids with a page size of 20 000 gives 3 pages:
        // [0,20000), [20000,40000) and [40000,45000).
        int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
        // Copied into a list so subList can slice it. Page contents follow the set's iteration
        // order, not any ordering of the ids.
        List<Long> ids = new ArrayList<>(dataIds);
        for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
            int fromIndex = (pageNo - 1) * pageSize;
            int toIndex = Math.min(pageNo * pageSize, size);
            Set<Long> values = new HashSet<>(ids.subList(fromIndex, toIndex));
            // Validation for this path also runs page by page before any write. A rejection
            // returns that page's response and leaves every page unprocessed.
            BaseDataResponse rsp = validator.validateIndividualize(useOrgId, appId, values);
            if (!rsp.isSuccess()) {
                return rsp;
            }
            batchDataIds.add(values);
        }
        return batchExecuteIndividualize(useOrgId, batchDataIds);
    }

    /**
     * 分批进行批量个性化操作
     *
     * @param useOrgId      个性化至新组织，数据的使用组织会变为该组织
     * @param batchDataIds 待个性化数据ID列表
     * @return 个性化异常信息
     */
    private BaseDataResponse batchExecuteIndividualize(Long useOrgId, List<Set<Long>> batchDataIds) {
        // 保存每批个性化时的错误信息
        BaseDataResponse response = new BaseDataResponse(true, "");
        // Captured once before the loop. Each batch restores it, so every batch logs under the
        // same source as the first.
        BDCtrlOperateSource sourceType = BDCtrlLogHelper.getLogSourceType();
        // A failing batch does not stop later batches. The response just turns unsuccessful and
        // carries error text.
        for (Set<Long> dataIds : batchDataIds) {
            // 每批执行前恢复日志来源
            BDCtrlLogHelper.setLogSourceType(sourceType);
            // Calls the two-argument overload directly, which skips validation. Callers must
            // validate every page before reaching this method.
            Map<Long, String> errorMap = individualize(useOrgId, dataIds);
            if (!CollectionUtils.isEmpty(errorMap)) {
                response.setSuccess(false);
                String batchMsg = String.join("\n", errorMap.values());
                String prevMsg = response.getErrorMsg();
                response.setErrorMsg(StringUtils.isEmpty(prevMsg) ? batchMsg : prevMsg + "\n" + batchMsg);
            }
        }
        return response;
    }

    /**
     * 执行单次个性化
     *
     * @param useOrgId 使用组织ID
     * @param appId    应用ID
     * @param dataIds  待个性化数据ID列表
     * @return 个性化结果
     */
    private BaseDataResponse executeSmallIndividualize(Long useOrgId, String appId, Set<Long> dataIds) {
        // 校验待个性化的数据
        BaseDataResponse response = validator.validateIndividualize(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        // Runs only after validation passed for the whole set. Per-record failures come back keyed
        // by id and are joined with newlines into one message.
        Map<Long, String> errorMap = individualize(useOrgId, dataIds);
        if (CollectionUtils.isEmpty(errorMap)) {
            return new BaseDataResponse(true, "");
        }
        return new BaseDataResponse(false, String.join("\n", errorMap.values()));
    }

    /**
     * 个性化，不校验操作权限
     *
     * @param useOrgId 使用组织ID
     * @param dataIds  待个性化数据ID集合
     * @param entityId 基础资料实体ID
     * @return 个性化结果
     */
    protected BaseDataResponse individualizeNotVerifyingRights(Long useOrgId, Set<Long> dataIds, String entityId) {
        // Replaces the instance's validator for this call, using the entityId argument rather than the
        // field. hasOpPerm always returns true, so the operation-permission check passes for any
        // organization and app.
        BaseDataIndividualizeValidator previousValidator = this.validator;
        this.validator = new BaseDataIndividualizeValidator(entityId, this.masterIdPropName) {
            @Override
            protected boolean hasOpPerm(Long useOrgId, String appId) {
                return true;
            }
        };
        // appId is passed as an empty string because the overridden permission check never reads
        // it. The size limit and lock rules of the public individualize still apply.
        try {
            return individualize(useOrgId, "", dataIds);
        } finally {
            this.validator = previousValidator;
        }
    }

    /**
     * 个性化，对个性化组织是否有自由分配权进行鉴权，各调用方需自行保证
     *
     * @param useOrgId 使用组织ID
     * @param dataIds  待个性化数据ID集合
     * @return 个性化失败信息，返回 dataId: messages的对应关系
     */
    protected Map<Long, String> individualize(Long useOrgId, Set<Long> dataIds) {
        // Loads complete originals, entries included, because cloneUtils copies the whole object
        // graph into the new record.
        DynamicObject[] doc = BusinessDataServiceHelper.load(dataIds.toArray(),
                EntityMetadataCache.getDataEntityType(entityId));
        // Controlled props and organization-available references are worked out once for the whole
        // batch, not per record.
        Map<String, String> controlledPropMap = getControlledPropMap();
        Map<String, Map<Long, DynamicObject>> useDataMap = queryUseData(doc, useOrgId, controlledPropMap);

        // 存在树形分录时，需要为克隆数据生成主键并修正分录 pid
        boolean autoSetPrimaryKey = autoSetPrimaryKey();
        List<DynamicObject[]> dataList = new ArrayList<>(doc.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (DynamicObject oldObj : doc) {
            DynamicObject newObj = copyData(oldObj, cloneUtils, useOrgId, useDataMap, controlledPropMap, autoSetPrimaryKey);
            // The clone, not the original, belongs to the use organization. It is committed together
            // with its original by batchHandleModify below.
            newObj.set("useorg", useOrgId);
            // 原数据与个性化数据成对提交
            DynamicObject[] objects = {oldObj, newObj};
            dataList.add(objects);
        }
        // 修改主对象
        Map<Long, String> errorMap = BaseDataServiceHelper.batchHandleModify(entityId, useOrgId, dataList);
        Set<Long> successIds = new HashSet<>(dataIds);
        // A null or empty errorMap leaves every requested id in successIds.
        if (null != errorMap && !CollectionUtils.isEmpty(errorMap.keySet())) {
            successIds.removeAll(errorMap.keySet());
        }
        // 对修改成功的数据执行后续个性化处理
        if (!CollectionUtils.isEmpty(successIds)) {
            // Runs only for records that batchHandleModify accepted, so failed records get no
            // follow-up processing.
            new CtsyIndividualizeService(entityId, useOrgId).ctsyIndividualize(successIds);
        }
        return errorMap;
    }

    /**
     * 查询组织当前可用的受控属性值
     *
     * @param doc               待个性化的基础资料
     * @param useOrgId          个性化组织
     * @param controlledPropMap 受控属性映射，key为受控属性，value为对应的实体ID
     * @return 组织可用的数据
     */
    private static Map<String, Map<Long, DynamicObject>> queryUseData(DynamicObject[] doc, Long useOrgId,
                                                                      Map<String, String> controlledPropMap) {
        // Result shape is referenced entity, then a primary key referenced by the originals, then
        // the record of the same master id that the use organization can use.
        Map<String, Map<Long, DynamicObject>> useDataMap = new HashMap<>(16);
        if (controlledPropMap.isEmpty()) {
            return useDataMap;
        }
        // Any failure is logged and swallowed. Whatever was filled before the failure is returned,
        // and references without an entry are left as cloned.
        try {
            // 获取受控属性对应的数据，关系为 <实体id, <主键id>>
            Map<String, Set<Object>> ids = new HashMap<>(8);
            for (DynamicObject data : doc) {
                for (Map.Entry<String, String> entry : controlledPropMap.entrySet()) {
                    collectRefIds(data, ids, entry.getKey(), entry.getValue());
                }
            }
            // 查询受控数据在当前使用组织范围内的新数据<主键id, 数据>
            for (Map.Entry<String, Set<Object>> entry : ids.entrySet()) {
                String refEntity = entry.getKey();
                String mIdPro = BaseDataServiceHelper.getMasterIdPropName(refEntity);
                String selectFields = "id," + mIdPro;
                QFilter filter = new QFilter("id", "in", entry.getValue());
                // 查询数据的<主id 集合<主键id>>
                Map<Long, Set<Long>> mstId2IdMap = new HashMap<>(16);
                // Maps each referenced key to its master id, because the organization's usable
                // copy has the same master id but a different primary key.
                try (DataSet ds = QueryServiceHelper.queryDataSet(IndividualizeService.class.getName(),
                        refEntity, selectFields, filter.toArray(), "", -1)) {
                    ds.forEach(r -> mstId2IdMap.computeIfAbsent(r.getLong(mIdPro), k -> new HashSet<>(16))
                            .add(r.getLong("id")));
                }
                filter = new QFilter(mIdPro, "in", mstId2IdMap.keySet());
                // 组织可用的受控数据
                Map<Object, DynamicObject> dataMap = BaseDataServiceHelper.queryBaseDataFromCache(refEntity, useOrgId,
                        filter, selectFields);
                for (DynamicObject value : dataMap.values()) {
                    Long mid = value.getLong(mIdPro);
                    mstId2IdMap.get(mid).forEach(pk ->
                            useDataMap.computeIfAbsent(refEntity, k -> new HashMap<>(16)).put(pk, value));
                }
            }
        } catch (Exception e) {
            LOGGER.error("查询组织可用的数据发生异常...", e);
        }
        return useDataMap;
    }

    /**
     * 从基础资料中获取受控属性值数据主键 ID
     *
     * @param data      基础资料数据
     * @param ids       受控属性值数据 ID,形如 <实体id, <主键id>>
     * @param key       受控属性键
     * @param refEntity 受控属性对应的实体ID
     */
    private static void collectRefIds(DynamicObject data, Map<String, Set<Object>> ids, String key, String refEntity) {
        // Keys are dotted paths built by getControlledPropMap. Only the first segment is cut off
        // per call, so "entry.sub.prop" visits every entry row, then every "sub" row in each, then
        // reads "prop".
        final String delimiter = ".";
        if (key.contains(delimiter)) {
            String entryKey = key.substring(0, key.indexOf(delimiter));
            DynamicObjectCollection entries = data.getDynamicObjectCollection(entryKey);
            if (!CollectionUtils.isEmpty(entries)) {
                String nestKey = key.substring(key.indexOf(delimiter) + 1);
                entries.forEach(e -> collectRefIds(e, ids, nestKey, refEntity));
            }
        } else {
            // Only non-null references are recorded, grouped under the referenced entity so each
            // entity is queried once.
            DynamicObject refData = data.getDynamicObject(key);
            if (null != refData) {
                ids.computeIfAbsent(refEntity, k -> new HashSet<>(8)).add(refData.getPkValue());
            }
        }
    }

    /**
     * 获取受控属性
     *
     * @return 受控属性集合，key为受控属性，value为对应的实体ID
     */
    private Map<String, String> getControlledPropMap() {
        // Any failure returns an empty map. Callers then skip all reference rewriting rather than
        // fail.
        try {
            // 查询受控基础资料实体集合
            Set<String> entities = new HashSet<>(16);
            // Entities listed in t_bd_defaultctrlstrategy count as controlled. A reference to any
            // other entity is never rewritten.
            try (DataSet ds = DB.queryDataSet(IndividualizeService.class.getName(), DBRoute.basedata,
                    "select fbasedataid from t_bd_defaultctrlstrategy")) {
                ds.forEach(r -> entities.add(r.getString("fbasedataid")));
            }
            final String delimiter = ".";
            // Linked map so props keep metadata discovery order. Keys are property paths and
            // values are referenced entity ids.
            Map<String, String> propMap = new LinkedHashMap<>(16);
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            Map<String, EntityType> allEntities = dt.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType entityType = entry.getValue();
                for (IDataEntityProperty property : entityType.getProperties()) {
                    String name = property.getName();
                    if (property instanceof BasedataProp && !StringUtils.isBlank(name)) {
                        BasedataProp prop = (BasedataProp) property;
                        String orgProp = prop.getOrgProp();
                        String refEntity = prop.getBaseEntityId();
                        if (!entities.contains(refEntity)) {
                            // 实体属性非受控属性，跳过不处理
                            continue;
                        }
                        // Only references whose organization property is exactly "createorg" are
                        // kept. A blank or different organization property is skipped.
                        if (StringUtils.isEmpty(orgProp) || !Objects.equals(orgProp, "createorg")) {
                            // 仅处理组织属性为 createorg 的受控属性
                            continue;
                        }
                        // The sub-entry branch is tested before the entry branch. A sub-entry path
                        // becomes "parent.subentry.prop", or "subentry.prop" when there is no
                        // parent. An entry path becomes "entry.prop", and main-entity props keep
                        // the bare name.
                        if (entityType instanceof SubEntryType) {
                            // 子分录
                            IDataEntityType parent = entityType.getParent();
                            if (null != parent) {
                                // 子分录的属性路径包含父分录
                                name = String.join(delimiter, parent.getName(), entry.getKey(), name);
                            } else {
                                name = String.join(delimiter, entry.getKey(), name);
                            }
                        } else if (entityType instanceof EntryType) {
                            // 分录
                            name = String.join(delimiter, entry.getKey(), name);
                        }
                        propMap.put(name, refEntity);
                    }
                }
            }
            return propMap;
        } catch (Exception e) {
            LOGGER.error("获取管控属性失败", e);
        }
        return Collections.emptyMap();
    }

    /**
     * 判断是否需要为主键赋值
     *
     * @return 存在树形分录时返回 true
     */
    private boolean autoSetPrimaryKey() {
        // Scans the entity's metadata on every call. One tree entry or tree sub-entry anywhere is
        // enough to return true.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, EntityType> allEntities = dt.getAllEntities();
        for (EntityType value : allEntities.values()) {
            if (value instanceof TreeEntryType || value instanceof TreeSubEntryType) {
                return true;
            }
        }
        return false;
    }

    /**
     * 复制数据
     *
     * @param originalData 原始创建组织下的基础资料对象
     * @param cloneUtils   复制对象
     * @param useOrgId     使用组织
     * @param useDataMap   组织当前可用的受控属性值
     * @return 复制的对象
     */
    private DynamicObject copyData(DynamicObject originalData, CloneUtils cloneUtils, Long useOrgId,
        Map<String, Map<Long, DynamicObject>> useDataMap, Map<String, String> controlledPropMap,
        boolean autoSetPrimaryKey) {

        // Deep clone of the whole object including entries. Only the fields reset below differ
        // from the original before references are rewritten.
        DynamicObject clone = (DynamicObject)cloneUtils.clone(originalData);
        // ID设置为新的值
        clone.set("id", null);
        // 个性化生成的数据，创建和使用组织都是当前组织
        clone.set("createorg", useOrgId);
        clone.set(CREATE_ORG_ID, useOrgId);
        clone.set(ORG_ID, useOrgId);
        // 保留原数据的主数据ID
        clone.set(masterIdPropName, originalData.getLong(masterIdPropName));
        // 需要清空以下属性
        clone.set("bitindex", null);
        clone.set("sourcedata", null);
        clone.set("srcindex", null);

        // Key generation and pid repair must happen before reference rewriting, while the clone
        // still matches the original row for row.
        if (autoSetPrimaryKey) {
            fixTreeEntryPid(originalData, clone);
        }

        // No usable references, including after a swallowed query failure, means the clone keeps
        // the original's references.
        if (CollectionUtils.isEmpty(useDataMap)) {
            return clone;
        }
        try {
            // A failure part-way leaves earlier props rewritten and later ones as cloned. The
            // error is logged and the clone is still returned.
            for (Map.Entry<String, String> entry : controlledPropMap.entrySet()) {
                String refEntity = entry.getValue();
                // 组织有可用的受控数据时才进行反填
                Map<Long, DynamicObject> useData = useDataMap.get(refEntity);
                // Skips entities for which the organization has no usable record, leaving those
                // references as cloned.
                if (!CollectionUtils.isEmpty(useData)) {
                    setRefDataIds(entry.getKey(), clone, useData);
                }
            }
        } catch (Exception e) {
            LOGGER.error("设置依赖的受控属性值失败", e);
        }
        return clone;
    }

    /**
     * 为克隆后的主键自动生成主键并修正树形分录数据内的PID
     *
     * @param originalData 原始数据
     * @param clone        原始数据克隆过后的数据
     */
    private void fixTreeEntryPid(DynamicObject originalData, DynamicObject clone) {
        // 为克隆后的主键自动生成主键
        try {
            // Keys come from the entity's own route, so the clone and its entry rows get real ids
            // before pids are remapped.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
            DBRoute rt = new DBRoute(dt.getDBRouteKey());
            SequenceReader seqReader = new SequenceReader(rt);
            seqReader.autoSetPrimaryKey(new DynamicObject[]{clone}, dt);
            // 为克隆后的树形分录实体设置正确的pid
            Map<String, EntityType> allEntities = dt.getAllEntities();
            for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                EntityType entityType = entry.getValue();
                // Sub-entry rows sit under parent entry rows. Parent rows of the original and the
                // clone are paired by index, and each pair's sub-entry collections are fixed on
                // their own.
                if (entityType instanceof TreeSubEntryType) {
                    IDataEntityProperty pidProperty = ((TreeSubEntryType)entityType).getPidProperty();
                    IDataEntityType parent = entityType.getParent();
                    String pkFieldName = entityType.getPrimaryKey() != null ? entityType.getPrimaryKey().getName() : null;
                    // Entry types without a pid property, a primary key name or a parent have
                    // nothing to remap and are skipped.
                    if (null == pidProperty || StringUtils.isBlank(pkFieldName) || parent == null) {
                        continue;
                    }
                    DynamicObjectCollection originalParentRows = originalData.getDynamicObjectCollection(parent.getName());
                    DynamicObjectCollection cloneParentRows = clone.getDynamicObjectCollection(parent.getName());
                    if (CollectionUtils.isEmpty(originalParentRows) || CollectionUtils.isEmpty(cloneParentRows)) {
                        continue;
                    }
                    // Only indexes present in both collections are paired, so extra rows on either
                    // side are left untouched.
                    int parentSize = Math.min(originalParentRows.size(), cloneParentRows.size());
                    for (int i = 0; i < parentSize; i++) {
                        DynamicObject origParentRow = originalParentRows.get(i);
                        DynamicObject cloneParentRow = cloneParentRows.get(i);
                        if (origParentRow == null || cloneParentRow == null) {
                            continue;
                        }
                        DynamicObjectCollection originalEntries = origParentRow.getDynamicObjectCollection(entry.getKey());
                        DynamicObjectCollection cloneEntries = cloneParentRow.getDynamicObjectCollection(entry.getKey());
                        if (CollectionUtils.isEmpty(originalEntries) || CollectionUtils.isEmpty(cloneEntries))
                            continue;
                        fixEntriesPid(originalEntries, cloneEntries, pkFieldName, pidProperty);
                    }

                } else if (entityType instanceof TreeEntryType) {
                    IDataEntityProperty pidProperty = ((TreeEntryType)entityType).getPidProperty();
                    String pkFieldName = entityType.getPrimaryKey() != null ? entityType.getPrimaryKey().getName() : null;
                    if (null == pidProperty || StringUtils.isBlank(pkFieldName)) {
                        continue;
                    }
                    DynamicObjectCollection originalEntries =
                        originalData.getDynamicObjectCollection(entry.getKey());
                    DynamicObjectCollection cloneEntries = clone.getDynamicObjectCollection(entry.getKey());
                    if (CollectionUtils.isEmpty(originalEntries) || CollectionUtils.isEmpty(cloneEntries))
                        continue;
                    fixEntriesPid(originalEntries, cloneEntries, pkFieldName, pidProperty);
                }
            }
        } catch (Exception e) {
            // Failures are logged and not thrown. The clone then keeps whatever keys and pids it
            // had reached.
            LOGGER.error("矫正树形分录 pid 失败", e);
        }
    }

    /**
     * 矫正树形分录 pid 值
     *
     * @param originalEntries 原有值
     * @param cloneEntries    克隆的值
     * @param pkFieldName     主键属性
     * @param pidProperty     pid 属性
     */
    private static void fixEntriesPid(DynamicObjectCollection originalEntries,
                                      DynamicObjectCollection cloneEntries,
                                      String pkFieldName,
                                      IDataEntityProperty pidProperty) {

        // Old-to-new key pairs are taken by position, which relies on the clone keeping the
        // original's row order.
        int size = Math.min(originalEntries.size(), cloneEntries.size());
        Map<Object, Object> oldToNewPkMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject originalRow = originalEntries.get(i);
            DynamicObject cloneRow = cloneEntries.get(i);
            // clone 过程没有报错的话，两个分录的行数一致且顺序一致，这里只做保险验证
            if (null == originalRow || null == cloneRow) {
                continue;
            }
            Object oldPkObj = originalRow.get(pkFieldName);
            Object newPkObj = cloneRow.get(pkFieldName);
            if (null != oldPkObj && newPkObj != null) {
                oldToNewPkMap.put(oldPkObj, newPkObj);
            }
        }
        String pidFieldName = pidProperty.getName();
        for (DynamicObject cloneRow : cloneEntries) {
            Object pidObj = cloneRow.get(pidFieldName);
            // 克隆数据的主键均重新生成，而 pid 仍是旧值，按旧主键找到对应的新主键
            if (Objects.nonNull(pidObj) && !Objects.equals(0L, pidObj)) {
                Object newPid = oldToNewPkMap.get(pidObj);
                // A pid naming a row outside the mapped range keeps its old value.
                if (newPid != null) {
                    cloneRow.set(pidFieldName, newPid);
                }
            }
        }

    }

    /**
     * 设置依赖的受控属性值
     *
     * @param key     受控属性键
     * @param clone   复制出来的数据对象
     * @param useData 组织可用的受控属性值对象
     */
    private static void setRefDataIds(String key, DynamicObject clone, Map<Long, DynamicObject> useData) {
        // Same dotted-path walk as collectRefIds, but it writes into the clone's rows instead of
        // reading ids.
        final String delimiter = ".";
        if (key.contains(delimiter)) {
            String entryKey = key.substring(0, key.indexOf(delimiter));
            DynamicObjectCollection entries = clone.getDynamicObjectCollection(entryKey);
            if (!CollectionUtils.isEmpty(entries)) {
                String nestKey = key.substring(key.indexOf(delimiter) + 1);
                entries.forEach(e -> setRefDataIds(nestKey, e, useData));
            }
        } else {
            DynamicObject refData = clone.getDynamicObject(key);
            if (null != refData) {
                // Lookup is by the key the clone still holds, which is the original's reference,
                // so it must match the keys built in queryUseData.
                Long pk = (Long)refData.getPkValue();
                DynamicObject value = useData.get(pk);
                if (null != value) {
                    setValue(clone, key, value);
                }
            }
        }
    }

    /**
     * 补充个性化逻辑
     *
     * @param originalData 原始数据
     * @param custom       生成的自定义内容数据
     * @param useOrgId 使用组织ID
     */
    public void individualizeSupplement(DynamicObject originalData, DynamicObject custom, Long useOrgId) {
        // For a record produced outside this class's copyData. It repeats the tree key and pid
        // repair and the reference rewrite that copyData would have done.
        if (autoSetPrimaryKey()) {
            fixTreeEntryPid(originalData, custom);
        }
        // 重置受控属性值
        resetRefCtrlPropValue(custom, useOrgId);
    }

    /**
     * 重置依赖的受控属性值
     *
     * @param individualizeData 当前需要创建使用关系的个性化数据
     * @param useOrgId 创建使用关系的使用组织ID
     */
    public void resetRefCtrlPropValue(DynamicObject individualizeData, Long useOrgId) {
        // Same steps as the batch path, for a single object. Every failure is logged, and the
        // object is left as far as it got.
        try {
            // 查询受控数据在当前使用组织范围内的新数据<主键id, 数据>
            Map<String, String> controlledPropMap = getControlledPropMap();
            Map<String, Map<Long, DynamicObject>> useDataMap = queryUseData(new DynamicObject[]{individualizeData}, useOrgId, controlledPropMap);
            for (Map.Entry<String, String> entry : controlledPropMap.entrySet()) {
                Map<Long, DynamicObject> useData = useDataMap.get(entry.getValue());
                if (!CollectionUtils.isEmpty(useData)) {
                    setRefDataIds(entry.getKey(), individualizeData, useData);
                }
            }
        } catch (Exception e) {
            LOGGER.error("设置依赖的受控属性值失败", e);
        }
    }

    /**
     * 设置受控属性值
     *
     * @param clone 复制出来的数据对象
     * @param key   属性键
     * @param value 待设置的值
     */
    private static void setValue(DynamicObject clone, String key, DynamicObject value) {
        // The reference object is set first. The matching "_id" field is then filled only when the
        // object's own type declares it. For key "material" that field is "material_id", looked up
        // on the entry row's type for nested paths.
        clone.set(key, value);

        // 存在xxxxx_id属性时同时赋值
        String prop = key + "_id";
        try {
            IDataEntityType dt = clone.getDataEntityType();
            if (null != dt) {
                IDataEntityProperty property = dt.getProperties().get(prop);
                if (null != property) {
                    clone.set(prop, value.getPkValue());
                }
            }
        } catch (Exception e) {
            LOGGER.error(prop + "属性不存在.", e);
        }
    }

    /**
     * Takes a mutex per record, validates under the free strategy, then individualizes the rest in
     * batches and returns failures keyed by data id. dataIds is changed in place: ids whose lock
     * failed are removed from the caller's set.
     */
    public Map<Long, String> executeIndividualizeOnFreeStrategy(Long useOrgId, String appId, Set<Long> dataIds,
        IBaseDataCtrlPlugin service) {
        Map<Long, String> individualizeFailMap = new HashMap<>(16);
        Set<String> mutexes = new HashSet<>(dataIds.size());
        // One lock key per record and organization, formatted "dataId_useOrgId". Id 12 for
        // organization 34 gives "12_34".
        dataIds.forEach(v -> mutexes.add(String.format("%s_%s", v, useOrgId)));
        // 个性化操作记录日志使用
        List<Long> copy = new ArrayList<>(dataIds);
        try {
            // 申请互斥锁，加锁失败的数据记为个性化失败
            List<DataMutexResult> dataMutexResults =
                BaseDataMutexUtils.batchRequireAndReturnFailMutex(entityId, "individuation", mutexes);
            for (DataMutexResult mutexResult : dataMutexResults) {
                String mutex = mutexResult.getId();
                // A failed lock is also removed from mutexes, so finally releases only locks this
                // call holds.
                mutexes.remove(mutex);
                // The text before the first underscore is the data id: "12_34" gives 12.
                Long dataId = Long.valueOf(StringUtils.substringBefore(mutex, "_"));
                dataIds.remove(dataId);
                individualizeFailMap.put(dataId, mutexResult.getMessage());
            }
            // 自由策略下的个性化校验
            FreeStrategyIndividualizeValidator validator =
                    new FreeStrategyIndividualizeValidator(this.entityId, this.masterIdPropName);
            BaseDataResponse response = validator.validateIndividualize(useOrgId, appId, dataIds);
            // The validator's per-record failures are merged even when validation passes overall.
            individualizeFailMap.putAll(validator.getIndividualizeFailMap());
            if (!response.isSuccess()) {
                // On overall failure every remaining id gets the same message, which replaces any
                // per-record message already stored for it.
                dataIds.forEach(v -> individualizeFailMap.put(v, response.getErrorMsg()));
                return individualizeFailMap;
            }
            if (CollectionUtils.isEmpty(dataIds)) {
                return individualizeFailMap;
            }
            if (null == service) {
                // Without a caller plugin the entity's registered one is used and passed into
                // every batch.
                service = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            }
            CloneUtils cloneUtils = new CloneUtils(true, true);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
            // 所有操作按批次执行，避免单次提交批次过大
            int batchSize = Math.min(BaseDataCommon.getIndividualizeBatchSize(), 10_000);
            List<Long> originalIds = new ArrayList<>(batchSize);
            for (Long dataId : dataIds) {
                originalIds.add(dataId);
                if (originalIds.size() >= batchSize) {
                    batchExecuteIndividualize(useOrgId, originalIds, entityType, cloneUtils, service);
                    originalIds.clear();
                }
            }
            if (!originalIds.isEmpty()) {
                batchExecuteIndividualize(useOrgId, originalIds, entityType, cloneUtils, service);
            }
            return individualizeFailMap;
        } finally {
            // Runs on return and on exception alike, so locks are released and the log is written
            // even when a batch throws.
            BaseDataMutexUtils.batchRelease(entityId, mutexes, "individuation");
            // 操作日志入库
            BDCtrlLogHelper.saveIndividualizeLog(entityId, copy, useOrgId, individualizeFailMap);
        }
    }

    private void batchExecuteIndividualize(Long useOrgId, List<Long> dataIds, MainEntityType entityType,
                                           CloneUtils cloneUtils, IBaseDataCtrlPlugin service) {
        // New-model entities are handed over whole to BaseDataCustomService, and none of the table
        // writes below run.
        if (isNewModel) {
            new BaseDataCustomService(entityId).executeIndividualizeOnFreeStrategy(useOrgId, dataIds, service);
            return;
        }
        // The clones are saved before the transaction block opens. The block covers the three
        // usage-table writes, which are marked for rollback together and the error rethrown when
        // any one fails.
        List<long[]> individualizeInfos = generateIndividualizeData(useOrgId, dataIds, entityType, cloneUtils, service);
        // The entity alias is the base table name, and each update method appends its own suffix
        // to it.
        String tableName = entityType.getAlias();
        DBRoute route = DBRoute.of(entityType.getDBRouteKey());
        try (TXHandle tx = TX.required()) {
            try {
                updateOrgUseRangData(tableName, route, useOrgId, dataIds, individualizeInfos);
                updateOrgUseRegData(tableName, route, useOrgId, individualizeInfos);
                updateUseExcData(tableName, route, useOrgId, individualizeInfos);
            } catch (Throwable e) {
                tx.markRollback();
                LOGGER.error("个性化保存使用关系信息失败...", e);
                throw e;
            }
        }
    }

    private List<long[]> generateIndividualizeData(Long useOrgId, List<Long> dataIds, MainEntityType entityType,
                                                   CloneUtils cloneUtils, IBaseDataCtrlPlugin service) {
        Map<Long, DynamicObject> individualizeMap = new HashMap<>(dataIds.size());
        // Fills individualizeMap with original pk → clone and returns master id → {original pk,
        // create org, 0}. The third slot is filled from the save result below.
        Map<Long, long[]> individualizeDataInfoMap = generateIndividualizeData(useOrgId, dataIds, entityType, cloneUtils,
                individualizeMap);
        // 原数据ID与创建组织的对应关系
        Map<Long, Long> data2CreateOrgMap = new HashMap<>(dataIds.size());
        individualizeDataInfoMap.values().forEach(v -> data2CreateOrgMap.put(v[0], v[1]));
        if (service != null) {
            // The caller's plugin sees the clones keyed by original pk both before and after the
            // save. It can change them before they are written.
            service.beforeSaveIndividualizeData(entityId, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        // 保存个性化数据
        Object[] individualizeArr = SaveServiceHelper.save(individualizeMap.values().toArray(new DynamicObject[0]));
        if (null != service) {
            service.afterSaveIndividualizeData(entityId, data2CreateOrgMap, useOrgId, individualizeMap);
        }
        // 根据个性化结果更新个性化数据结果
        List<long[]> dataList = new ArrayList<>(dataIds.size());
        for (Object individualize : individualizeArr) {
            // Saved objects are matched back to their info through the master id copied onto each
            // clone. Removing the matched entry means each info row enters dataList at most once.
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject((DynamicObject)individualize,
                    masterIdPropName);
            long[] data = individualizeDataInfoMap.remove(masterId);
            if (null != data) {
                // The saved key is written into slot 2. The usage-table writes later read the new
                // record's id from there.
                data[2] = (Long)((DynamicObject)individualize).getPkValue();
                dataList.add(data);
            }
        }
        // 调用管控插件处理个性化数据
        try {
            // Fetched separately from the service argument, so the entity's registered plugin gets
            // handleModify even when the caller passed another plugin. Failures are logged and do
            // not undo the save.
            IBaseDataCtrlPlugin plugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityId);
            if (null != plugin) {
                for (DynamicObject newDataInfo : individualizeMap.values()) {
                    plugin.handleModify(newDataInfo);
                }
            }
        } catch (Exception e) {
            LOGGER.error("批量个性化业务处理异常...", e);
        }
        return dataList;
    }

    private Map<Long, long[]> generateIndividualizeData(Long useOrgId, List<Long> dataIds,
                                                        MainEntityType entityType, CloneUtils cloneUtils, Map<Long, DynamicObject> individualizeMap) {
        // Loaded as a full object because the clone's "useorg" is set to the organization object,
        // not to its id.
        DynamicObject useOrg =
                BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", useOrgId)});
        // 原始数据
        DynamicObject[] originals = BusinessDataServiceHelper.load(dataIds.toArray(), entityType);
        Map<String, String> controlledPropMap = getControlledPropMap();
        Map<String, Map<Long, DynamicObject>> useDataMap = queryUseData(originals, useOrgId, controlledPropMap);
        // key: 原数据主id; value: 原数据ID, 创建组织, 个性化数据ID
        Map<Long, long[]> individualizeDataInfoMap = new HashMap<>(dataIds.size());
        boolean autoSetPrimaryKey = autoSetPrimaryKey();
        for (int i = 0; i < originals.length; i++) {
            DynamicObject original = originals[i];
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(original, "createorg");
            Long masterId = BaseDataCommonService.getLongPropertyFromDynamicObject(original, masterIdPropName);
            long originalPk = (Long)original.getPkValue();
            // The third slot stays 0 until the save result fills it in generateIndividualizeData.
            individualizeDataInfoMap.put(masterId, new long[]{originalPk, createOrgId, 0L});

            DynamicObject clone =
                    copyData(original, cloneUtils, useOrgId, useDataMap, controlledPropMap, autoSetPrimaryKey);
            // The clone records the original's create organization as "srccreateorg", while
            // copyData has already made useOrgId its create organization.
            clone.set("srccreateorg", original.get("createorg"));
            clone.set("useorg", useOrg);
            individualizeMap.put(originalPk, clone);
            // Drops the array's hold on each original once it has been cloned.
            originals[i] = null;
        }
        return individualizeDataInfoMap;
    }

    /**
     * 个性化更新主对象组织范围
     *
     * @param tableName          主对象表名
     * @param route              分库
     * @param useOrgId           使用组织
     * @param originals          原数据
     * @param individualizeInfos 个性化详情
     */
    private void updateOrgUseRangData(String tableName, DBRoute route, Long useOrgId, Collection<Long> originals,
                                      List<long[]> individualizeInfos) {
        // With no saved clones nothing is written, and the organization's old rows in the "_U"
        // table are not deleted.
        if (individualizeInfos.isEmpty()) {
            return;
        }
        // The table name plus "_U". Rows for this organization that point at the originals are
        // deleted, and one row per saved clone is inserted in their place.
        String rangTable = tableName + "_U";
        // 清除原有使用信息
        SqlBuilder builder = new SqlBuilder();
        builder.append("delete from", new Object[0]).append(rangTable, new Object[0])
                .append("where fuseorgid = ?", new Object[]{useOrgId}).append("and", new Object[0])
                .appendIn("fdataid", originals.toArray());
        DB.execute(route, builder);
        String insertSql = " insert into " + rangTable + "(FUseOrgID, FDataID) values(?, ?)";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            params.add(new Object[]{useOrgId, individualize[2]});
        }
        DB.executeBatch(route, insertSql, params);
    }

    /**
     * 更新组织使用方案信息
     *
     * @param tableName          主对象表名
     * @param route              分库
     * @param useOrgId           使用组织
     * @param individualizeInfos 个性化详情
     */
    private void updateOrgUseRegData(String tableName, DBRoute route, Long useOrgId,
                                     List<long[]> individualizeInfos) {
        // The table name plus "Usereg". Each clone's row takes useOrgId as use, create and admin
        // organization. The remaining three columns are fixed literals for every row.
        String regTable = tableName + "Usereg";
        String insertSql =
                " insert into " + regTable + "(FUseOrgID, FDataID, FCreateOrgID, FAdminOrgID, FCtrlStrategy," +
                        "FIsAssign, FAssignOrgID) values(?, ?, ?, ?, ?, ?, ?) ";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            params.add(new Object[]{useOrgId, individualize[2], useOrgId, useOrgId, "2", "0", 0L});
        }
        DB.executeBatch(route, insertSql, params);
    }

    /**
     * 更新使用EXC使用信息
     *
     * @param tableName          主对象表名
     * @param route              分库
     * @param useOrgId           使用组织
     * @param individualizeInfos 个性化详情
     */
    private void updateUseExcData(String tableName, DBRoute route, Long useOrgId,
                                  List<long[]> individualizeInfos) {
        // The table name plus "exc". Each row links the original id and its create organization to
        // the new clone id, all taken from the info array slots 0, 1 and 2.
        String excTable = tableName + "exc";
        String insertSql =
                "insert into " + excTable + "(fuseorgid, FDataID, FCreateOrgID, FNEWDATAID) values(?, ?, ?, ?)";
        List<Object[]> params = new ArrayList<>(individualizeInfos.size());
        for (long[] individualize : individualizeInfos) {
            params.add(new Object[]{useOrgId, individualize[0], individualize[1], individualize[2]});
        }
        DB.executeBatch(route, insertSql, params);
    }

}
