/*
 * Keeps the organisation-usage records for base data entities. It decides whether an entity runs
 * on the bitmap-based model, records which bit indexes each creating organisation may use when
 * data is added or submitted, removes bits after control units change, and builds organisation
 * hierarchy maps and query filters. The write paths handleNewCtrlData, saveOrUpdateRelBit and
 * afterSetCtrlUintHandle all take the entity's unified distributed lock before touching relation
 * bitmaps, and the first two also run the update in a new transaction and publish solidify
 * messages when asynchronous recording is on. Most read paths build a fresh per-entity service for
 * each call. Some of them also receive this instance's reloadOrg flag. The hierarchy helpers feed
 * getAllLongNumberSet into a second bos_org_structure query limited by buildQueryFilters.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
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
import kd.bos.bd.service.internal.BaseDataSupplementService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

/**
 * The class's own state is only the reloadOrg flag; the current entity that the write methods set
 * through setEntity is held by the parent class.
 */
@SdkDeprecated
public class BaseDataCommonService extends AbstractBaseDataService {
    private static final Log LOGGER = LogFactory.getLog(BaseDataCommonService.class);
    /**
     * Passed to BaseDataOrgUseRangService only by both getBaseDataFilter overloads,
     * getBaseDataFilterNoAudit and both getLookUpListFilter overloads; the other query methods
     * build the service without it. Defaults to false.
     */
    private boolean reloadOrg;

    /**
     * Resolves the given form id to its entity type id through FormConfig before reading
     * bd_bddefctrlstrtgy, and returns false when no form config exists. Each call can also run
     * supplement work through BaseDataSupplementService, so it is not a pure read.
     */
    public static boolean isNewModel(String entity) {
        FormConfig config = FormMetadataCache.getFormConfig(entity);
        if (null == config) {
            return false;
        }
        entity = config.getEntityTypeId();
        QFilter[] filters = {new QFilter("basedataid", "=", entity)};
        String selectFields = "upgradestatus, checkstatus";
        DynamicObject strategyConfig = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", selectFields, filters);
        if (null == strategyConfig) {
            // 未进行升级及新建本地化参数配置，直接返回默认非新模式
            new BaseDataSupplementService().addSrcOrgIdColumn(entity);
            return false;
        }
        boolean isNewModel = judgmentModel(entity, strategyConfig);
        // The supplement runs after the decision and is given the decided model, on every call
        // that finds a strategy row.
        new BaseDataSupplementService().modelSupplement(isNewModel, entity);
        return isNewModel;
    }

    /**
     * The order of checks matters: an upgradestatus of 2 wins over checkstatus, and a true
     * checkstatus blocks any automatic upgrade. Only tenants judged new by
     * isNewTenantByFeatureOfCosmic("6.0") reach generateIndexAndFillBit, and its result becomes
     * the model. Business exceptions propagate unchanged; any other failure is logged and treated
     * as the old model.
     */
    private static boolean judgmentModel(String entity, DynamicObject dynamicObject) {
        try {
            String status = dynamicObject.getString("upgradestatus");
            // 已升级为新模式
            if ("2".equals(status)) {
                return true;
            }
            // 检查状态为是，直接为非新模式
            if (dynamicObject.getBoolean("checkstatus")) {
                return false;
            }
            BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
            // 历史上线客户，更新检查状态为是，不进行旧模型自动升级
            if (!isNewTenantByFeatureOfCosmic("6.0")) {
                // Once the check status is set, later calls return false at the checkstatus test
                // and skip the tenant lookup.
                service.updateCheckStatus(entity);
                LOGGER.info("当前租户为历史老客户，更新模型检查状态.");
                return false;
            }
            // 新上线客户，执行模型升级
            LOGGER.info("当前租户为新上线客户，首次加载资料，执行模型升级.");
            return service.generateIndexAndFillBit(entity);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("获取升级状态异常直接抛出，防止不确定是否已经进行升级而进行乱选模式导致最终数据问题", e);
            return false;
        }
    }

    @SdkInternal
    public static String getRequestContainerAppId() {
        return getAppId();
    }

    @SdkInternal
    public static boolean isNewTenantByFeatureOfCosmic(final String versionNumber) {
        if (StringUtils.isBlank(versionNumber)) {
            return false;
        }
        final String selectSql = "SELECT fparam_value FROM T_BAS_DEFAULT_PARAMS WHERE fid = 11536202212195552 AND fparam_key = 'cosmic_initial_version_6';";
        final String value = DB.query(DBRoute.base, selectSql, rs -> {
            if (rs.next()) {
                return rs.getString("fparam_value");
            }
            return "";
        });
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if (versionNumber.equals(value)) {
            return true;
        }
        List<Integer> versionArray = getVersionArray(versionNumber);
        if (versionArray.isEmpty()) {
            return false;
        }
        List<Integer> cosmicInitVerArr = getVersionArray(value);
        if (cosmicInitVerArr.isEmpty()) {
            return true;
        }
        // size is the last index of the stored version. Walking the argument's parts, a larger
        // part returns false, and a smaller part, or an equal part at the stored last index,
        // returns true. With argument 6.0: stored 5.9 gives false at the first part, stored 6 gives
        // true because index 0 is the last, stored 6.1 gives true at the second part, and stored
        // 6.0.1 leaves the loop and gives true.
        int size = cosmicInitVerArr.size() - 1;
        for (int i = 0; i < versionArray.size(); i++) {
            if (i > size) {
                return true;
            }
            Integer ver = versionArray.get(i);
            Integer cosmicVer = cosmicInitVerArr.get(i);
            if (ver > cosmicVer) {
                return false;
            } else if (ver < cosmicVer || i == size) {
                return true;
            }
        }
        return true;
    }

    /**
     * Treats every run of non-digits as a separator and parses each digit run. So 6.0 gives [6,
     * 0], v6.0-b2 gives [6, 0, 2], and a string with no digits gives an empty list. A digit run
     * too long for an int makes Integer.parseInt throw NumberFormatException.
     */
    private static List<Integer> getVersionArray(final String versionNumber) {
        List<Integer> result = new ArrayList<>(3);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < versionNumber.length(); i++) {
            final char c = versionNumber.charAt(i);
            if (Character.isDigit(c)) {
                builder.append(c);
            } else if (builder.length() > 0) {
                result.add(Integer.parseInt(builder.toString()));
                builder = new StringBuilder();
            }
        }
        if (builder.length() > 0) {
            result.add(Integer.parseInt(builder.toString()));
        }
        return result;
    }

    @SdkInternal
    public static boolean isSyncData(String entity) {
        // Any exception while loading the strategy row or reading its flag yields false.
        try {
            QFilter[] filters = {new QFilter("basedataid", "=", entity)};
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", "issyncdata", filters);
            return dynamicObject.getBoolean("issyncdata");
        } catch (Exception e) {
            return false;
        }
    }

    @SdkInternal
    public static boolean isTreeType(String entity) {
        return isTreeTypeBaseData(entity);
    }

    @SdkInternal
    public static boolean isOtherMasterIdType(String entity) {
        return AbstractBaseDataService.isOtherMasterIdType(entity);
    }

    @SdkInternal
    public void handleNewCtrlData(DynamicObject[] objs) throws Exception {
        if (null == objs || objs.length == 0) {
            return;
        }
        String entityId = objs[0].getDataEntityType().getName();
        setEntity(entityId);
        boolean asyncRecord = asyncRecord();
        OpDataContext context = new OpDataContext();
        // Both maps are keyed by creating org id with lists of bit indexes: shareTypeBdMap holds
        // audited CU-shared rows, and rel holds rows whose strategy needs a bit relation.
        Map<Long, List<Integer>> shareTypeBdMap = new HashMap<>(16);
        Map<Long, List<Integer>> rel = new HashMap<>(objs.length);
        for (DynamicObject data : objs) {
            // 收集更新公式及基础字典范围维度索引的组织Id
            eachCollectRel(asyncRecord, context, shareTypeBdMap, rel, data);
        }
        // 处理共享类型基础资料新增场景
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        Long viewId = (Long) ctrlView.getPkValue();
        handleShareTypeBaseData(rel, shareTypeBdMap, viewId);
        // 准备固化Message消息对象
        BaseDataSolidifyMessageDTO messageDto = createAddMessageDto(context, asyncRecord, viewId);

        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        // The lock is taken before the transaction opens and released in finally, after
        // try-with-resources has closed the transaction, so the lock covers the commit or rollback
        // as well.
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 维度索引选择与更新公式固化
                super.saveOrUpdateRelBit(rel, entity);
                if (asyncRecord) {
                    // Publishing inside the transaction means a publish failure also rolls back
                    // the relation write.
                    this.publish(messageDto);
                }
            } catch (Exception ex) {
                // Any failure marks the transaction for rollback and is rethrown as a
                // KDBizException with the localized message, so callers see one error type.
                tx.markRollback();
                LOGGER.error("数据新曾失败.", ex);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。",
                        "BaseDataCommonService_3",
                        "bos-bd-business");
                throw new KDBizException(ex, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param rel 更新公式及基础字典范围。K：组织ID、V：组织对应索引值
     * @deprecated
     */
    @Override
    @SdkInternal
    @Deprecated
    public void saveOrUpdateRelBit(Map<Long, List<Integer>> rel, String entityId) throws Exception {
        // Uses the same lock-then-transaction pattern as handleNewCtrlData, but the caller
        // supplies rel directly. asyncRecord is read after the write. When it is off or rel is
        // empty, the method returns from inside the try-with-resources, so the transaction closes
        // normally without publishing.
        setEntity(entityId);
        DLock lock = DLock.createReentrant(getBaseDataUnifiedLockKey(entityId));
        lock.lock();
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 维度索引选择与更新公式固化
                super.saveOrUpdateRelBit(rel, entityId);
                // 判断是否开启多线程配置异步公式固化逻辑
                final boolean asyncRecord = asyncRecord();
                if (!asyncRecord || CollectionUtils.isEmpty(rel)) {
                    return;
                }
                // 组装记录表Message对象并发布消息
                final BaseDataSolidifyMessageDTO dto = new BaseDataSolidifyMessageDTO(10);
                // One message per organisation: for rel {100: [3, 7]}, the message for org 100
                // carries one add entry built from the bitmap {3, 7}.
                for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
                    BaseDataSolidifyMessage message = new BaseDataSolidifyMessage(entityId, entry.getKey());
                    RoaringBitmap bit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(entry.getValue()));
                    message.add(createAddSolidifyMessage(bit));
                    dto.add(message);
                }
                this.publish(dto);
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error("数据新曾失败.", ex);
                String msg = ResManager.loadKDString("组织数据关系新增失败，请联系管理员。",
                        "BaseDataCommonService_3",
                        "bos-bd-business");
                throw new KDBizException(ex, new ErrorCode("", msg));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sorts one object's bit index into the collectors by its ctrlstrategy and bill status. rel
     * gets the index when the strategy needs a bit relation and is not 5, the global share. With
     * asynchronous recording on, strategies 1, 2, 3, 4 and 7 always go to currentOrgIndexes. The
     * share strategies 5 and 6 go to shareTypeMap or cuShareTypeMap when audited, and to
     * currentOrgIndexes otherwise.
     */
    private void eachCollectRel(boolean asyncRecord, OpDataContext context, Map<Long, List<Integer>> shareTypeBdMap, Map<Long, List<Integer>> rel, DynamicObject data) {
        // 创建组织
        Long createOrgId = getLongPropertyFromDynamicObject(data, "createorg");
        int bitIndex = data.getInt("bitindex");
        String ctrlStrategy = data.getString("ctrlstrategy");
        boolean needWriteBitRel = needWriteBitRel(ctrlStrategy);
        // 是否全局共享
        boolean isGlobalData = "5".equals(ctrlStrategy);
        if (!isGlobalData && needWriteBitRel) {
            // 按组织收集处理关系
            rel.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
        }
        // 异步固化公式
        if (asyncRecord) {
            boolean isAssign = "1".equals(ctrlStrategy) || "3".equals(ctrlStrategy);
            boolean isFree = "2".equals(ctrlStrategy) || "4".equals(ctrlStrategy);
            if (isAssign || isFree || "7".equals(ctrlStrategy)) {
                context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }

        // The cast requires every object's type to be a BillEntityType; any other type throws
        // ClassCastException and stops the batch before any lock is taken.
        BillEntityType billEntityType = (BillEntityType) data.getDataEntityType();
        // 对数据状态进行兼容处理
        String billStatusKey = billEntityType.getBillStatus();
        String status = "";
        // status stays empty when the entity has no bill status field or that field is not stored.
        // The two cases split below: a blank key counts as audited, while a key whose property is
        // db-ignored leaves status empty and falls into the unaudited branch.
        if (StringUtils.isNotBlank(billStatusKey) && !billEntityType.getProperty(billStatusKey).isDbIgnore()) {
            status = data.getString(billStatusKey);
        }
        boolean isCuShareData = "6".equals(ctrlStrategy);
        // 共享类型数据
        if (StringUtils.isBlank(billStatusKey) || BillStatus.C.name().equals(status)) {
            if (isCuShareData) {
                if (needWriteBitRel) {
                    shareTypeBdMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
                // CU共享类型数据放入cuShareTypeMap中
                if (asyncRecord) {
                    context.cuShareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
                }
            }
            if (isGlobalData && asyncRecord) {
                context.shareTypeMap.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        } else {
            // 未审核的共享类型数据按当前组织收集
            if (asyncRecord && (isGlobalData || isCuShareData)) {
                context.currentOrgIndexes.computeIfAbsent(createOrgId, k -> new ArrayList<>(10)).add(bitIndex);
            }
        }
    }

    /**
     * 提交时的处理，与新增数据的处理相同
     */
    @SdkInternal
    public void handleSubmitNewCtrlData(DynamicObject[] objs) throws Exception {
        // Delegates entirely, so submit and add record the same relations and messages.
        handleNewCtrlData(objs);
    }

    @SdkInternal
    public void deleteData(DynamicObject[] dataArr, String entity, Long createOrgId) {
        BaseDataDeleteService service = new BaseDataDeleteService(entity);
        // A new BaseDataDeleteService is built for the entity on each call, and createOrgId is
        // passed through unchanged.
        service.deleteData(dataArr, createOrgId);
    }

    @SdkInternal
    public void deleteBitFromOrgUseRel(String entityId, Map<Long, List<Integer>> rel) throws Exception {
        BaseDataDeleteService service = new BaseDataDeleteService(entityId);
        service.deleteBitFromOrgUseRel(rel);
    }

    /**
     * 新模式下变更数据的管控策略
     */
    @SdkInternal
    public void changeStrategyOnNewModel(String entity, String newStrategy, List<Long> dataIds) {
        BaseDataStrategyService service = new BaseDataStrategyService(entity);
        // Strategy changes go through a BaseDataStrategyService built for this entity on each
        // call.
        service.changeStrategyOnNewModel(newStrategy, dataIds);
    }

    @SdkInternal
    public void changeOrgPermOnNewModel(String entity, DynamicObject newOrg, List<Long> dataIds, Long createOrgId) {
        BaseDataDrmService dataDrmService = new BaseDataDrmService(entity, createOrgId, newOrg);
        // Management rights for the listed data ids move from createOrgId to newOrg through
        // BaseDataDrmService.
        dataDrmService.transferDataManagementRight(dataIds);
    }

    /**
     * 基础资料控制视图重新设置CU组织后对存量数据的处理
     */
    @SdkInternal
    public void afterSetCtrlUintHandle(String entity, List<String> orgIds) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (CollectionUtils.isEmpty(orgIds) || null == ctrlView) {
            return;
        }
        List<Long> selectOrgIds = new ArrayList<>(orgIds.size());
        orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
        QFilter[] filters = {new QFilter("view.id", "=", ctrlView.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.FALSE),
                new QFilter("org.id", "in", selectOrgIds)};
        List<Long> unCuOrgIds = new ArrayList<>(orgIds.size());
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure", "org.id", filters)) {
            for (Row row : ds) {
                unCuOrgIds.add(row.getLong("org.id"));
            }
        }
        if (CollectionUtils.isEmpty(unCuOrgIds)) {
            return;
        }
        String lockKey = getBaseDataUnifiedLockKey(entity);
        DLock lock = DLock.createReentrant(lockKey);
        lock.lock();
        try {
            Map<Long, BaseDataUseRelBit> useRelBitMap = BaseDataUseRelQueryEngine.getRelBitMapByOrgIds(unCuOrgIds, entity);
            // First the union of every bit held by the non-CU orgs, then reduced to the bits that
            // will be deleted.
            Set<Integer> indexes = new HashSet<>(16);
            for (final BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                indexes.addAll(Arrays.stream(bit.toArray()).boxed().collect(Collectors.toSet()));
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            QFilter[] baseDataFilters = {new QFilter("bitindex", "in", indexes),
                    new QFilter("ctrlstrategy", "=", "6")};
            try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), entity, "bitindex", baseDataFilters)) {
                for (Row row : ds) {
                    // 共享类型数据可见
                    indexes.remove(row.getInteger("bitindex"));
                }
            }
            if (CollectionUtils.isEmpty(indexes)) {
                return;
            }
            // Example: org A has bits {1, 2, 5} and org B has {2, 7}. If only index 2 belongs to
            // strategy 6 data, deleteBit is {1, 5, 7} and the bitmaps become A {2} and B {2}.
            // runOptimize only compacts the mask before it is used.
            RoaringBitmap deleteBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes));
            deleteBit.runOptimize();
            for (final BaseDataUseRelBit useRelBit : useRelBitMap.values()) {
                RoaringBitmap bit = useRelBit.getBit();
                // andNot subtracts deleteBit from each bitmap in place, before the whole
                // collection is written by BaseDataUseRelUpdateEngine.
                bit.andNot(deleteBit);
            }
            BaseDataUseRelUpdateEngine.update(useRelBitMap.values(), entity);
        } catch (Exception ex) {
            LOGGER.error("设置非CU组织为CU组织同步变更位图信息异常", ex);
        } finally {
            lock.unlock();
        }
    }

    @SdkInternal
    public QFilter getBaseDataProFilter(String entity, Long orgId, String property) {
        return new BaseDataOrgUseRangService(entity).getBaseDataProFilter(orgId, property);
    }

    /**
     * 获取基础数据管控组织范围过滤
     *
     * @param entityId 实体Id
     * @param orgId    使用组织ID
     * @return 基础数据管控范围过滤条件
     */
    @SdkInternal
    public QFilter getBaseDataFilter(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId, reloadOrg).getBaseDataFilter(orgId);
    }

    /**
     * 获取基础数据管控组织范围过滤
     *
     * @param entityId     实体Id
     * @param orgId        使用组织ID
     * @return 基础数据管控范围过滤条件
     */
    public QFilter getBaseDataFilterNoAudit(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId, reloadOrg).getBaseDataFilterNoAudit(orgId);
    }

    @SdkInternal
    public QFilter getBaseDataFilter(String entityId, List<Long> orgIds, boolean isRemoveDup) {
        return new BaseDataOrgUseRangService(entityId, reloadOrg).getBaseDataFilter(orgIds, isRemoveDup);
    }

    @SdkInternal
    public QFilter getLookUpListFilter(String entity, Long orgId, QFilter filter) {
        return new BaseDataOrgUseRangService(entity, reloadOrg).getLookUpListFilter(orgId, filter);
    }

    @SdkInternal
    public QFilter getLookUpListFilter(String entity, List<Long> orgIds, QFilter filter) {
        return new BaseDataOrgUseRangService(entity, reloadOrg).getLookUpListFilter(orgIds, filter);
    }

    /**
     * 基础资料模糊查询补充管控范围过滤条件
     *
     * @param entityId     实体标识
     * @param fastFilters  原过滤条件
     * @param orgIds       使用组织ID
     */
    @SdkInternal
    public QFilter getBaseDataFuzzQueryFilter(String entityId, List<QFilter> fastFilters, Set<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityId).getBaseDataFuzzQueryFilter(fastFilters, orgIds);
    }

    @SdkInternal
    public Map<Long, Long> getChild2ParentOrgMap(Collection<Long> orgIds, Long topOrgId, String entity) {
        List<Long> allOrgIds = new ArrayList<>(orgIds);
        allOrgIds.add(topOrgId);
        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);
        Map<Long, Long> result = new HashMap<>(orgIds.size());
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", "in", allLongNumSet), entity);
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(),
                "bos_org_structure",
                "org.id, parent.id, longnumber",
                longNumFilters,
                "longnumber");
        try (ds) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                Long pid = row.getLong("parent.id");
                String longNumber = row.getString("longnumber");
                boolean isInvalidData = null == pid || null == orgId || null == longNumber;
                boolean needExcludeData = !topOrgId.equals(pid) && !allLongNumSet.contains(longNumber);
                if (isInvalidData || needExcludeData) {
                    continue;
                }
                result.put(orgId, pid);
            }
        }
        return result;
    }

    /**
     * Every org-structure query here shares these conditions, so disabled, frozen or
     * non-control-unit orgs never appear in the hierarchy results even when passed in. The entity
     * must have a control view, because its primary key is read directly.
     */
    private QFilter[] buildQueryFilters(QFilter customFilter, String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        QFilter viewFilter = new QFilter("view.id", "=", viewId);
        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter unitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        return new QFilter[]{viewFilter, enableFilter, unitFilter, freezeFilter, customFilter};
    }

    /**
     * Reads the same rows as getChild2ParentOrgMap but inverts them: each parent id maps to the
     * set of its child ids, so a parent reached from several listed orgs holds each child once.
     */
    Map<Long, Set<Long>> getParen2ChildOrgMap(Long topOrgId, List<Long> orgIds, String entity) {
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        allOrgIds.add(topOrgId);
        Set<String> allLongNumSet = getAllLongNumberSet(allOrgIds, topOrgId, entity);
        Map<Long, Set<Long>> assignOrgMap = new HashMap<>(16);
        QFilter[] longNumFilters = buildQueryFilters(new QFilter("longnumber", "in", allLongNumSet), entity);
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(),
                "bos_org_structure",
                "org.id, parent.id, longnumber",
                longNumFilters,
                "longnumber");
        try (ds) {
            for (Row row : ds) {
                Long pid = row.getLong("parent.id");
                Long orgId = row.getLong("org.id");
                String longNumber = row.getString("longnumber");
                if (null == pid || null == orgId || null == longNumber || !(pid.equals(topOrgId) || allLongNumSet.contains(longNumber))) {
                    continue;
                }
                assignOrgMap.computeIfAbsent(pid, k -> new HashSet<>(1)).add(orgId);
            }
        }
        return assignOrgMap;
    }

    /**
     * Returns the long numbers of the given orgs that sit below topOrgId, plus every intermediate
     * level between them and topOrgId, but never the long number of topOrgId itself.
     */
    private Set<String> getAllLongNumberSet(Collection<Long> orgIds, Long topOrgId, String entity) {
        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        // If topOrgId is not among the queried rows, this stays a single space and the child
        // prefix becomes that space followed by the separator.
        String assignOrgLongNum = " ";
        Set<String> longNumSet = new HashSet<>(orgIds.size());
        QFilter[] filters = buildQueryFilters(new QFilter("org.id", "in", orgIds), entity);
        DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id, longnumber", filters);
        try (ds) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                String longNum = row.getString("longnumber");
                if (topOrgId.equals(orgId)) {
                    assignOrgLongNum = longNum;
                } else {
                    longNumSet.add(longNum);
                }
            }
        }
        // 筛选出分配组织的子级分配组织
        String childOrgLongNumPrefix = assignOrgLongNum + sep;
        Set<String> result = new HashSet<>(16);
        for (String longNumber : longNumSet) {
            if (!longNumber.startsWith(childOrgLongNumPrefix)) {
                LOGGER.info(longNumber + " is not assignOrg's children org...");
                continue;
            }
            result.add(longNumber);
            // 逐级向上补充中间层级，直到分配组织本身
            while (true) {
                // Example with separator . and top org 01: 01.02.03 is kept, then 01.02 is added,
                // then 01 equals the top org and stops the loop. An org at 05.06 fails the prefix
                // test and is only logged.
                longNumber = org.apache.commons.lang3.StringUtils.substringBeforeLast(longNumber, sep);
                if (!longNumber.startsWith(assignOrgLongNum) || assignOrgLongNum.equals(longNumber)) {
                    break;
                }
                result.add(longNumber);
            }
        }
        return result;
    }

    @SdkInternal
    public DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        // Both query methods call the same service method: this one passes no date and false,
        // while queryBaseDataByDate passes queryDate and true.
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, null, false);
    }

    @SdkInternal
    public DynamicObjectCollection queryBaseDataByDate(String entity, Long orgId, QFilter filter, String selectFields, Date queryDate) {
        return new BaseDataOrgUseRangService(entity).queryBaseData(orgId, filter, selectFields, queryDate, true);
    }

    @SdkInternal
    public Map<Object, DynamicObject> queryBaseDataFromCache(String entity, Long orgId, QFilter filter, String selectFields) {
        return new BaseDataOrgUseRangService(entity).queryBaseDataFromCache(orgId, filter, selectFields);
    }

    /**
     * 组织业务替换身份关系，判断当前组织是否为控制组织，当非控制组织时，查询控制组织
     */
    @SdkInternal
    public Long getSupCtrlUnitIfIsUnCtrlUint(String entityId, Long orgId) {
        return new BaseDataOrgUseRangService(entityId).getSupCtrlUnitIfIsUnCtrlUint(orgId);
    }

    /**
     * 组织业务替换身份关系，判断当前组织是否为控制组织，当非控制组织时，查询控制组织
     */
    @SdkInternal
    public List<Long> getSupCtrlUnitIfIsUnCtrlUint(String entityID, List<Long> orgIds) {
        return new BaseDataOrgUseRangService(entityID).getSupCtrlUnitIfIsUnCtrlUint(orgIds);
    }

    @SdkInternal
    public static boolean checkIsMaterialInfo(DynamicObject data) {
        // Objects whose type is not a BasedataEntityType always return false.
        boolean isMaterialInfo = false;
        IDataEntityType dataEntityType = data.getDataEntityType();
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
            if (2 == basedataEntityType.getMasteridType()) {
                //物料和物料信息的masterid，masteridtype=2，以此类型判断为物料信息
                isMaterialInfo = true;
            }
        }
        return isMaterialInfo;
    }

    @SdkInternal
    public static String getLongNumberDLM(final String entity) {
        // Uses the delimiter of the first ParentBasedataProp among the direct properties; an
        // entity with no such property, or whose type cannot be found, gets the default dot.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        if (null == dt) {
            return ".";
        }
        for (final IDataEntityProperty property : dt.getProperties()) {
            if (property instanceof ParentBasedataProp) {
                return ((ParentBasedataProp) property).getLongNumberDLM();
            }
        }
        return ".";
    }

    @SdkInternal
    public static List<Long> getCtrlViewCuOrgs(String entityID) {
        DynamicObject ctrlViewObj = BaseDataServiceHelper.getCtrlview(entityID);
        if (ObjectUtils.isEmpty(ctrlViewObj)) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略控制视图为空。",
                    "BaseDataCommonService_4",
                    "bos-bd-business"));
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("view.id", "=", ctrlViewObj.getPkValue()),
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                new QFilter("enable", "=", Boolean.TRUE)
        };
        List<Long> cuOrgIds = new ArrayList<>(16);
        ORM orm = ORM.create();
        String targetFields = "org.id";
        try (DataSet ds = orm.queryDataSet(BaseDataCommonService.class.getName(), "bos_org_structure", targetFields, filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong("org.id");
                if (orgId != null) {
                    cuOrgIds.add(orgId);
                }
            }
        }
        return cuOrgIds;
    }

    @SdkInternal
    public static boolean isPropertyExists(DynamicObject dynamicObject, String property) {
        IDataEntityType dataEntityType = dynamicObject.getDataEntityType();
        DataEntityPropertyCollection dataEntityPropertyCol = dataEntityType.getProperties();
        List<String> properties = dataEntityPropertyCol.stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());
        return properties.contains(property);
    }

    /**
     * Affects only calls made afterwards on this instance, because each filter method creates its
     * service anew and reads the flag at that moment.
     */
    public void setReloadOrg(boolean reloadOrg) {
        this.reloadOrg = reloadOrg;
    }
}
