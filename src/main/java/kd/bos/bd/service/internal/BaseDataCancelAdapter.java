/*
 * Cancels the assignment of base data records to use organizations and reports a per-record result
 * for each pair. The public executeCancel first runs init, which expands every requested record to
 * the full requested org set and loads names, numbers, tree parents and the org hierarchy into the
 * instance maps. The private executeCancel then narrows dataId2UseOrgIdMap step by step: tree
 * child checks, the control plugin's checks, personalized-data checks and checks for orgs still
 * assigned further down. It deletes the surviving pairs from the use tables, then writes the
 * success results, the after-hooks and the logs. An instance keeps state from one call, so it must
 * be used for a single run only.
 */
package kd.bos.bd.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.BaseDataTaskType;
import kd.bos.base.common.thread.BaseDataThreadPools;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.bd.ctsy.service.CtsyCancelAssignService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * 数据取消分配的中间层信息。
 * <p>
 * 定义通用的取消分配处理逻辑。
 */
@SdkInternal
public class BaseDataCancelAdapter {

    /**
     * 日志引用
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataCancelAdapter.class);

    /**
     * Set once in the constructor; when false, init stops before loading parent links, strategies
     * and the org tree, so all tree exclusion helpers find empty maps and do nothing.
     */
    private boolean isTreeTypeBaseData;

    /**
     * Either "masterid.number" or "number", chosen in the constructor; the same path is used both
     * in query field lists and when reading numbers back from rows.
     */
    private String numberField;

    /**
     * Property linking records that share one master; initDataInfo and getMasterIdToIdInfo group
     * records by its value.
     */
    private String masterIdPropName;

    /**
     * Only written into the operation log as the business app id.
     */
    private String opLogAppId;

    /**
     * 基础资料标识。
     */
    private String entity;

    /**
     * 当前组织ID。
     */
    private Long currentOrgId;

    /**
     * 多语言资源所属的系统类型。
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    /**
     * Queried in getDirectSubOrgIdsMap for parent/child org rows restricted to one control view.
     */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Field paths read from each org structure row; rows where either is null are ignored.
     */
    private static final String FIELD_ORG_ID = "org.id";
    private static final String FIELD_ORG_PARENT_ID = "parent.id";
    private static final String FIELD_DATA_ID = "fdataid";
    private static final String FIELD_USE_ORGID = "fuseorgid";
    /**
     * 取消分配结果集合，包含每条资料取消分配成功与失败的信息。
     */
    private List<CancelAssignResult> result;
    /**
     * 资料ID与资料编码的映射。
     */
    private Map<Long, String> dataId2NumberMap;
    /**
     * 每条数据需要检查的使用组织集合。
     */
    private Map<Long, Set<Long>> dataId2UseOrgIdMap;
    /**
     * 使用组织标识和对应的名称。
     */
    private Map<Long, String> useOrgId2NameMap;
    /**
     * 下级数据对应的父级数据ID。
     */
    private Map<Long, Long> dataId2PidMap;
    /**
     * 资料ID与其创建组织名称之间的映射关系。
     */
    private Map<Long, String> dataId2OrgNameMap;
    /**
     * 不能被取消分配的下级资料对应集合。
     */
    private Map<Long, Set<String>> unableCancelAssignDataMap;
    /**
     * 子级组织与父级组织之间的关系。
     */
    private Map<Long, Long> child2ParentOrgMap;
    /**
     * 存储不能取消使用组织id对应的组织和资料信息
     */
    private Map<Long, Set<Long>> unableCancelMap;

    /**
     * 初始化数据集。
     *
     * @param entity 基础资料标识。
     * @param opLogAppId 操作日志应用标识。
     * @param currentOrgId 当前操作组织。
     */
    public BaseDataCancelAdapter(String entity, String opLogAppId, Long currentOrgId) {
        // All collections, including those declared near the end of the class, are created before
        // the entity check so every later step can add to them without null checks.
        this.personalDataMap = new HashMap<>(16);
        this.baseDataMap = new HashMap<>(16);
        this.dataId2NumberMap = new HashMap<>(16);
        this.dataId2UseOrgIdMap = new HashMap<>(16);
        this.useOrgId2NameMap = new HashMap<>(16);
        this.dataId2PidMap = new HashMap<>(16);
        this.dataId2OrgNameMap = new HashMap<>(16);
        this.unableCancelAssignDataMap = new HashMap<>(16);
        this.dataStrategyMap = new HashMap<>(16);
        this.child2ParentOrgMap = new HashMap<>(16);
        this.unableCancelDataIdOrgSet = new HashSet<>(16);
        this.result = new ArrayList<>(16);
        this.unableCancelMap = new HashMap<>(16);
        // Every query and metadata lookup is keyed by entity, so a blank value is rejected before
        // any of them run.
        if (StringUtils.isBlank(entity)) {
            throw new KDBizException("The input entity is empty.");
        }
        this.entity = entity;
        this.opLogAppId = opLogAppId;
        this.currentOrgId = currentOrgId;
        // Tree type and master id type are resolved once here and reused by every later step.
        isTreeTypeBaseData = BaseDataCommonService.isTreeType(entity);
        boolean isOtherMasterIdType = BaseDataCommonService.isOtherMasterIdType(entity);
        // For entities using another master id type the number is read through the master
        // reference, so records sharing a master report the same number.
        numberField = isOtherMasterIdType ? "masterid.number" : "number";
        masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
    }

    /**
     * 执行取消分配方法。
     *
     * @param dataIds 需要取消的资料ID。
     * @param orgIds 需要取消的组织IDs。
     */
    public List<CancelAssignResult> executeCancel(Set<Long> dataIds, Set<Long> orgIds) {
        // 调用初始化方法。
        init(dataIds, orgIds);
        // 执行取消分配业务，并在结束后写入日志。
        if (executeCancel()) { // 这里可能产生了取消分配的成功数据。
            // 写入管控日志。
            BDCtrlLogHelper.saveCancelAssignLog(this.entity, this.currentOrgId, new ArrayList<>(dataIds),
                new ArrayList<>(orgIds), this.result, null);
            // 调用Ctsy取消分配服务，异常只记录日志。
            try {
                // Receives the originally requested id sets, not the filtered pairs; it runs only
                // when at least one pair was deleted, and an exception from it is logged without
                // changing the returned results.
                new CtsyCancelAssignService(entity, currentOrgId).cancelAssign(dataIds, orgIds);
            } catch (Exception e) {
                LOGGER.error("invoke CtsyCancelAssignService error:", e);
            }
        }
        // Holds both failure entries from the tip methods and success entries from
        // showCancelSuccessTip; it is returned even when nothing was cancelled.
        return this.result;
    }

    /**
     * 初始化取消分配信息。
     *
     * @param allDataIds 资料标识集合。
     * @param allUseOrgIds 需要取消的使用组织标识集合。
     */
    private void init(Set<Long> allDataIds, Set<Long> allUseOrgIds) {
        // 初始化需要取消的数据集合信息，资料ID所对应的使用组织信息。
        Map<Long, Set<Long>> cancelData = new HashMap<>(allDataIds.size());
        // Builds the cross product of records and orgs, each record getting its own HashSet so
        // later removals for one record never affect another. Example: records {10,11} and orgs
        // {1,2} give 10→{1,2} and 11→{1,2}.
        allDataIds.forEach(dataId -> cancelData.computeIfAbsent(dataId, k -> new HashSet<>()).addAll(allUseOrgIds));
        // Only the outer map is copied; the inner sets are the ones later narrowed by every
        // exclusion step.
        this.dataId2UseOrgIdMap = new HashMap<>(cancelData);
        // 根据组织IDs，初始化组织名称集合。
        QFilter[] orgFilters = {new QFilter("id", "in", allUseOrgIds)};
        // Orgs missing from bos_org get no name here, and they are also left out of the org range
        // used to build the org tree below.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", orgFilters);
        orgCol.forEach(org -> useOrgId2NameMap.put(org.getLong("id"), org.getString("name")));
        // 根据资料ID集合，初始化资料编码信息。
        QFilter[] dataFilters = {new QFilter("id", "in", allDataIds)};
        // Ids not found in the entity get no number, so messages about them show a null number.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entity, "id," + numberField, dataFilters);
        dataCol.forEach(data -> dataId2NumberMap.put(data.getLong("id"), data.getString(numberField)));
        // 如果不是树形结构的基础资料，则只需要获取下当前的资料名称即可，不需要继续往下进行。
        if (!isTreeTypeBaseData || dataId2UseOrgIdMap.isEmpty()) {
            return;
        }
        // 判断到这样就可以认定是树形。
        Set<Long> selectDataIds = new HashSet<>(16);
        // 当前选择的数据包含上级资料。
        selectDataIds.addAll(dataId2UseOrgIdMap.keySet());
        String selectFields = "id,createorg.name,parent.id,ctrlstrategy";
        // Loads the selected records together with their direct children, so child rows also get a
        // strategy and creating-org name.
        QFilter[] filters =
            {new QFilter("parent.id", "in", selectDataIds).or(new QFilter("id", "in", selectDataIds))};
        Map<Object, DynamicObject> dynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject data = entry.getValue();
            Long dataId = data.getLong("id");
            Long pId = data.getLong("parent.id");
            // 资料对应的控制策略。
            dataStrategyMap.put(dataId, data.getString("ctrlstrategy"));
            dataId2OrgNameMap.put(dataId, data.getString("createorg.name"));
            // 上级资料也在选择范围内时，记录其上下级关系。
            if (selectDataIds.contains(pId)) {
                dataId2PidMap.put(dataId, pId);
            }
        }
        // 构建组织树，获取子级组织与上级组织的对应关系。
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        orgTreeParam.setOrgViewId((Long)ctrlView.getPkValue());
        List<Long> orgIds = new ArrayList<>(useOrgId2NameMap.size());
        orgIds.addAll(useOrgId2NameMap.keySet());
        orgTreeParam.setOrgRangeList(orgIds);
        // The tree is limited to the requested orgs; its root id is passed as the top org when
        // building the child-to-parent org map.
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
        Long topOrgId = Long.valueOf(rootNode.getId());
        // child2ParentOrgMap is what strategy "1" exclusion walks upward through in
        // eachExcludeUnableCancelOrg.
        child2ParentOrgMap.putAll(new BaseDataCommonService().getChild2ParentOrgMap(orgIds, topOrgId, entity));
    }

    /**
     * 执行取消分配操作，删除对应的使用组织信息以及异常信息结果。
     *
     * @return 是否存在执行成功的操作项。
     */
    private boolean executeCancel() {
        // 1. 获取权限控制视图信息，如果没有找到该视图信息，则不继续处理。
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            LOGGER.info("cancelAssignOnOldModel ERROR:" + entity + ",ctrlView is null");
            return false;
        }
        // 2. 树形业务检查。
        // 如果需要取消分配的是树形数据，则需要根据控制策略，将不满足要求的那部分数据筛选走，只把最终满足要求的数据进行下级处理。
        if (isTreeTypeBaseData) {
            // 排除下级资料已分配的组织。
            checkTreeDataIntegrity();
        }
        // 3. 业务校验。
        // 将需要取消分配的数据，转换成以前的规格方式，传递给老的接口进行处理。
        Set<Long> dataIds = new HashSet<>(dataId2UseOrgIdMap.size());
        List<Long[]> unAssignDataList = this.getBusinessCancelAssignCheckData(dataIds);
        // May narrow dataId2UseOrgIdMap further and fills unableCancelMap with pairs the plugin
        // rejects.
        List<Object[]> checkResult = this.businessValidate(unAssignDataList);
        // 4. 加载业务数据。
        // 获取所有的数据ID，并对其进行查询，获取控制策略、主数据以及与其创建组织相关的信息。
        this.initDataInfo(dataIds);
        // 5. 校验并收集可以取消分配的数据和组织。
        Map<Long, Set<Long>> unableCancelData = new HashMap<>(this.dataId2UseOrgIdMap.size());
        List<Object[]> params = new ArrayList<>();
        // Fills params with [dataId, orgId] pairs to delete and unableCancelData with pairs
        // blocked by assignments in subordinate orgs.
        this.validateOnOldModel(ctrlView, unableCancelData, params);
        // 将要取消分配的参数按资料ID分组。
        Map<Long, Set<Long>> cancelDataMap = new HashMap<>(params.size());
        for (Object[] param : params) {
            Long dataId = (Long)param[0];
            Long orgId = (Long)param[1];
            cancelDataMap.computeIfAbsent(dataId, k -> new HashSet<>()).add(orgId);
        }

        // 6. 执行取消分配前的扩展服务。
        ExtActionInfo extActionInfo = beforeUnAssign(this.entity, cancelDataMap, params, this.result);
        // 7. 弹出取消分配的提示信息。
        this.showCancelAssignErrorTip(checkResult, unableCancelData);
        // When the extension refuses execution, nothing is deleted, no success results are added
        // and false is returned.
        if (extActionInfo.isExecute()) {
            // 8. 删除使用组织的信息
            Set<Long> userOrgIds = new HashSet<>(16);
            // Cache clearing uses the orgs still selected in dataId2UseOrgIdMap after all
            // narrowing, together with the org column of params.
            dataId2UseOrgIdMap.values().forEach(userOrgIds::addAll);
            params.forEach(param -> userOrgIds.add((Long)param[1]));
            this.deleteDataInfo(params, userOrgIds);
            // 9. 弹出操作成功的提示信息。
            this.showCancelSuccessTip(params);
            // 10. 写入操作日志。
            this.writOpLog(params);
            // 11. 结束方法。
            return !params.isEmpty();
        }
        return false;
    }

    /**
     * 执行删除操作。
     *
     * @param params 组织ID和资料ID。
     */
    private void deleteDataInfo(List<Object[]> params, Set<Long> userOrgIds) {
        // An empty pair list touches neither tables nor cache.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // All table names derive from the entity alias: alias+"UseReg", alias+"Exc" for custom
        // entities, and alias+"_U"; the same pairs are deleted from each.
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String dataTableName = dt.getAlias();
        // 获取使用组织子表。
        this.executeDelete(params, dataTableName + "UseReg", dbRoute);
        // 获取除外表。
        boolean isCustomEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
        if (isCustomEntity) {
            this.executeDelete(params, dataTableName + "Exc", dbRoute);
        }
        this.executeDelete(params, dataTableName + "_U", dbRoute);
        // 处理缓存
        if (!CollectionUtils.isEmpty(userOrgIds)) {
            // Clears cached base data filters for the affected orgs so later reads pick up the
            // removed assignments.
            BaseDataCtrlCache.clearBaseDataFilter(entity, userOrgIds);
        }
    }

    /**
     * Each call catches and logs its own exception and then rethrows it, so a failure on one table
     * stops the run and is reported to the caller.
     */
    private void executeDelete(List<Object[]> params, String dataTableName, DBRoute dbRoute) {
        try {
            // Placeholder order matches the pair layout built by packCancelParams: index 0 is the
            // data id, index 1 the use org id.
            String deleteUseRegSql = "delete from " + dataTableName + " where fdataid = ? and fuseorgid = ?";
            List<Object[]> deleteParamsList = new ArrayList<>(params.size());
            for (Object[] param : params) {
                deleteParamsList.add(param);
                // Sends a batch each time 50,000 rows accumulate. Example: 120,000 pairs run as
                // batches of 50,000 and 50,000 inside the loop, then 20,000 after it.
                if (deleteParamsList.size() % 50000 == 0) {
                    DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
                    deleteParamsList.clear();
                }
            }
            if (!deleteParamsList.isEmpty()) {
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 检查树形下级资料完整性。
     */
    private void checkTreeDataIntegrity() {
        // 需要判断的资料。
        Set<Long> selectDataIds = new HashSet<>(16);
        // 当前选择的数据包含上级资料。
        selectDataIds.addAll(dataId2UseOrgIdMap.keySet());
        // Uses only the requested orgs that were found in bos_org.
        Set<Long> orgIds = new HashSet<>(useOrgId2NameMap.size());
        orgIds.addAll(useOrgId2NameMap.keySet());
        // 当前选择的组织ID对应的分配组织数据信息。
        Map<Long, Set<Long>> assignDataInfo = this.getAssignDataInfo(selectDataIds, orgIds, entity);
        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
        // A selected parent cannot be cancelled in an org where one of its unselected children is
        // still registered. Example: parent 10 targets {1,2}, child 20 is not selected and is
        // registered in org 2, so 10→{2} is blocked and child 20's creating-org name is kept for
        // the tip.
        for (Map.Entry<Long, Long> entry : this.dataId2PidMap.entrySet()) {
            Long dataId = entry.getKey();
            Long pid = entry.getValue();
            // 选择的上级组织数据，以及该数据对应的使用组织ID集合。
            Set<Long> selectOrgIds = this.dataId2UseOrgIdMap.get(pid);
            // 如果下级数据直接在选择范围内，则不用判断。如果上级已经没有组织可选了，也不用判断。
            if (!selectDataIds.contains(dataId) && !CollectionUtils.isEmpty(selectOrgIds)) {
                for (Long orgId : selectOrgIds) {
                    Set<Long> assignDataId = assignDataInfo.get(orgId);
                    if (!CollectionUtils.isEmpty(assignDataId) && assignDataId.contains(dataId)) {
                        unableCancelData2OrgMap.computeIfAbsent(pid, k -> new HashSet<>(16)).add(orgId);
                        unableCancelAssignDataMap.computeIfAbsent(pid, k -> new HashSet<>(16))
                            .add(dataId2OrgNameMap.get(dataId));
                        // The blocked org is added to the parent's entry, so the tree tip later
                        // emits one message per blocked org for that parent.
                        this.unableCancelMap.computeIfAbsent(pid, k -> new HashSet<>()).add(orgId);
                    }
                }
            }
        }
        // 把不满足条件的数据的信息去掉，去掉的只是使用组织的范围，而不是直接去掉不需要取消分配的数据。
        excludeUnableCancelData(unableCancelData2OrgMap);
    }

    /**
     * 从当前取消分配的数据中，去除下级数据不能被选择的数据。
     *
     * @param unableCancelData2OrgMap 不能被取消分配的数据信息。
     */
    private void excludeUnableCancelData(Map<Long, Set<Long>> unableCancelData2OrgMap) {
        // Called from several checks; for each blocked record it removes orgs from
        // dataId2UseOrgIdMap and marks the pairs in unableCancelDataIdOrgSet, which
        // validateOnOldModel later skips.
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData2OrgMap.entrySet()) {
            Long dataId = entry.getKey();
            // Strategies come only from the tree loading in init, so records that were not loaded
            // have no strategy and are skipped here.
            String strategy = this.dataStrategyMap.get(dataId);
            // 只处理控制策略为“1”或“2”的数据。
            if (!"1".equals(strategy) && !"2".equals(strategy)) {
                continue;
            }
            // 不能被取消分配的数据ID，以及对应的组织ID信息。
            Set<Long> unableCancelOrgIds = entry.getValue();
            // Blocked orgs are dropped from the record's own target set so they are never handed
            // to the deletion step.
            Set<Long> selectOrgId = dataId2UseOrgIdMap.get(dataId);
            if (!CollectionUtils.isEmpty(selectOrgId)) {
                selectOrgId.removeAll(unableCancelOrgIds);
            }
            // 按控制策略分别排除上级组织或上级资料。
            for (Long unableCancelOrgId : unableCancelOrgIds) {
                // The key is the two ids concatenated with no separator. Example: data 12 and org
                // 3 give "123"; validateOnOldModel builds its keys the same way.
                this.unableCancelDataIdOrgSet.add(dataId.toString() + unableCancelOrgId);
                // Strategy "1" also drops the blocked org's ancestor orgs from this record, and
                // drops the blocked org and its ancestors from every selected ancestor record.
                // Example: org chain 3→2→1 and selected records 20→10, blocking (20,3) removes 2
                // and 1 from 20 and 3, 2, 1 from 10.
                if ("1".equals(strategy)) {
                    Long parentOrgId = child2ParentOrgMap.get(unableCancelOrgId);
                    eachExcludeUnableCancelOrg(parentOrgId, dataId2UseOrgIdMap.get(dataId), dataId);
                    // 如果能够取消分配，可是下级数据被分配了，也是不让取消分配的。
                    eachExcludeUnableCancelData(unableCancelOrgId, dataId);
                } else {
                    // Strategy "2" removes only the same org, from this record and from each
                    // ancestor record up the parent chain.
                    eachExcludeUnableCancelDataOnFreeType(dataId, unableCancelOrgId);
                }
            }
        }
    }

    /**
     * 递归地将上级组织从资料选择的组织中排除。
     *
     * @param parentOrgId 父级组织ID。
     * @param selectOrgIds 资料选择的组织集合。
     * @param dataId 资料标识。
     */
    private void eachExcludeUnableCancelOrg(Long parentOrgId, Set<Long> selectOrgIds, Long dataId) {
        // Recursion ends at the top of the org hierarchy (no parent in child2ParentOrgMap) or when
        // the record has no orgs left.
        if (CollectionUtils.isEmpty(selectOrgIds) || null == parentOrgId) {
            return;
        }
        // unableCancelMap gets the org only if it was still selected, while the skip marker is set
        // either way.
        if (selectOrgIds.contains(parentOrgId)) {
            this.unableCancelMap.computeIfAbsent(dataId, k -> new HashSet<>()).add(parentOrgId);
        }
        this.unableCancelDataIdOrgSet.add(dataId.toString() + parentOrgId);
        selectOrgIds.remove(parentOrgId);
        // Each call climbs one org level, so the depth of the recursion equals the depth of the
        // org hierarchy above the blocked org.
        parentOrgId = child2ParentOrgMap.get(parentOrgId);
        eachExcludeUnableCancelOrg(parentOrgId, selectOrgIds, dataId);
    }

    /**
     * 递归处理上级资料，将当前组织及其上级组织从上级资料选择的组织中排除。
     *
     * @param currentOrgId 当前的上级组织的ID。
     * @param currentDataId 当前数据ID。
     */
    private void eachExcludeUnableCancelData(Long currentOrgId, Long currentDataId) {
        // Only selected parents are in dataId2PidMap, so the walk ends at the highest selected
        // ancestor.
        Long parentDataId = this.dataId2PidMap.get(currentDataId);
        if (null == parentDataId) {
            return;
        }
        Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(parentDataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            // Starts from the blocked org itself rather than its parent, so each ancestor record
            // loses that org as well as the orgs above it.
            eachExcludeUnableCancelOrg(currentOrgId, selectOrgIds, parentDataId);
        }
        // The walk continues to the grandparent even when the parent has no orgs left.
        eachExcludeUnableCancelData(currentOrgId, parentDataId);
    }

    /**
     * 递归地将当前组织从当前资料及其上级资料选择的组织中排除。
     *
     * @param dataId 当前数据ID。
     * @param currentOrgId 当前资料对应组织的ID。
     */
    private void eachExcludeUnableCancelDataOnFreeType(Long dataId, Long currentOrgId) {
        // A null id means the top of the selected parent chain was passed.
        if (null == dataId) {
            return;
        }
        this.unableCancelDataIdOrgSet.add(dataId.toString() + currentOrgId);
        Set<Long> selectOrgIds = dataId2UseOrgIdMap.get(dataId);
        if (!CollectionUtils.isEmpty(selectOrgIds)) {
            selectOrgIds.remove(currentOrgId);
        }
        // Moves one record up; the same org is then removed from the parent's target set.
        dataId = this.dataId2PidMap.get(dataId);
        eachExcludeUnableCancelDataOnFreeType(dataId, currentOrgId);
    }

    /**
     * 根据需要查询资料ID集合，以及控制组织信息。
     *
     * @param dataIds 需要判断的资料ID集合。
     * @param orgIds 需要判断的组织ID集合。
     * @param entity 资料标识。
     * @return 如果能找到，则返回对应的数据，key是组织ID，value是分配资料ID信息。
     */
    private Map<Long, Set<Long>> getAssignDataInfo(Set<Long> dataIds, Set<Long> orgIds, String entity) {
        // 范围包含当前的ID。
        Set<Long> allDataIds = new HashSet<>(dataIds);
        // Adds the children recorded in dataId2PidMap so their registrations are found, even for
        // children that were not selected.
        allDataIds.addAll(this.dataId2PidMap.keySet());
        // 获取使用组织子表。
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        // appendIn binds the ids as parameters; the query reads the alias_u table on the entity's
        // own route.
        builder.append(String.format("select fdataid, fuseorgid from %s_u where ", dt.getAlias()));
        builder.appendIn("fdataid", allDataIds.toArray(new Object[0])).append(" and ");
        builder.appendIn("fuseorgid", orgIds.toArray(new Object[0])).append(";");
        // Orgs with no registrations are absent from the map, which is why callers check for empty
        // lookups.
        return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            // key是组织ID，values是可以使用该组织的数据信息ID。
            Map<Long, Set<Long>> resultMap = new HashMap<>(16);
            while (rs.next()) {
                resultMap.computeIfAbsent(rs.getLong("fuseorgid"), k -> new HashSet<>(16))
                    .add(rs.getLong("fdataid"));
            }
            return resultMap;
        });
    }

    /**
     * 将需要取消分配的数据，转换成以前的规格方式，传递给老的接口进行处理。
     *
     * @param dataIds 数据IDs。
     * @return 取消分配校验准备数据。
     */
    private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {
        // 只是组织业务检查的时候使用，其他的不使用。
        List<Long[]> unAssignDataList = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : this.dataId2UseOrgIdMap.entrySet()) {
            Long dataId = entry.getKey();
            // Every key is added, even one whose org set is empty, so initDataInfo still loads the
            // record.
            dataIds.add(dataId);
            for (Long orgId : entry.getValue()) {
                Long[] unAssignData = new Long[2];
                unAssignData[0] = dataId;
                unAssignData[1] = orgId;
                unAssignDataList.add(unAssignData);
            }
        }
        return unAssignDataList;
    }

    /**
     * 调用基础资料控制插件进行取消分配的业务校验。
     *
     * @param unAssignDataList 需要取消分配的资料ID和组织ID。
     * @return 检查的返回结果。
     */
    private List<Object[]> businessValidate(List<Long[]> unAssignDataList) {
        // Without a plugin no business check is done and an empty list is returned, so no plugin
        // messages appear.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (null == baseDataCtrlPlugin) {
            return Collections.emptyList();
        }
        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
        // The detailed check is tried first; only when it returns nothing is the plain check used,
        // and its rows are padded with an empty message.
        List<Object[]> checkResult = baseDataCtrlPlugin.unAssignCheckWitchDetail(unAssignDataList);
        if (CollectionUtils.isEmpty(checkResult)) {
            List<Long[]> checkResultOlds = baseDataCtrlPlugin.unAssignCheck(unAssignDataList);
            for (Long[] checkResultOld : checkResultOlds) {
                Long tempDataId = checkResultOld[0];
                Long tempUseOrgId = checkResultOld[1];
                // The empty third element makes addBusinessValidateErrorTip append no extra text
                // to the failure message.
                checkResult.add(new Object[] {tempDataId, tempUseOrgId, ""});
            }
        }

        if (!CollectionUtils.isEmpty(checkResult)) {
            for (Object[] tempResult : checkResult) {
                // Going through String accepts whatever numeric type the plugin returns for the
                // ids.
                Long tempDataId = Long.valueOf(String.valueOf(tempResult[0]));
                Long tempUseOrgId = Long.valueOf(String.valueOf(tempResult[1]));
                // Each rejected pair is kept for the failure tips, whatever branch handles it
                // below.
                this.unableCancelMap.computeIfAbsent(tempDataId, k -> new HashSet<>()).add(tempUseOrgId);
            }
        }

        for (Object[] dataArr : checkResult) {
            Long curDataId = Long.valueOf(String.valueOf(dataArr[0]));
            Set<Long> useOrgIds = this.dataId2UseOrgIdMap.get(curDataId);
            // 如果使用组织已经处理完了，则不处理。
            if (CollectionUtils.isEmpty(useOrgIds)) {
                continue;
            }
            Long useOrgId = Long.valueOf(dataArr[1].toString());
            // For tree data the rejected pairs are passed to excludeUnableCancelData so the
            // strategy-based spreading applies; for other data only the single org is removed from
            // the record.
            if (isTreeTypeBaseData) {
                unableCancelData2OrgMap.computeIfAbsent(curDataId, k -> new HashSet<>(16)).add(useOrgId);
            } else {
                useOrgIds.remove(useOrgId);
            }
        }
        if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
            // 把不满足条件的数据的信息去掉，去掉的只是使用组织的范围，而不是直接去掉不需要取消分配的数据。
            excludeUnableCancelData(unableCancelData2OrgMap);
        }
        return checkResult;
    }

    /**
     * 根据资料ID集合，加载出同一主数据下的资料信息对象，并放入全局变量中。
     *
     * @param dataIds 资料ID集合。
     */
    private void initDataInfo(Set<Long> dataIds) {
        // The first load reads only master ids of the selected records; the second loads every
        // record sharing those masters, so personalized copies created by other orgs also end up
        // in baseDataMap.
        Map<Object, DynamicObject> dynamicObjects =
            BusinessDataServiceHelper.loadFromCache(entity, masterIdPropName, new QFilter[] {new QFilter("id", "in", dataIds)});
        Set<Long> masterIdSet = new HashSet<>(dataIds.size());
        // Records without a master id contribute 0 to the set.
        dynamicObjects.values().forEach(bd -> masterIdSet.add(getMasterIdFromDynamicObject(bd)));
        List<String> selectFieldList = new ArrayList<>(Arrays.asList(masterIdPropName, numberField, "createorg", "ctrlstrategy"));
        String selectFields = String.join(String.valueOf(','), selectFieldList);
        Map<Object, DynamicObject> objectMap =
            BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[] {new QFilter(masterIdPropName, "in", masterIdSet)});
        // Keys are primary key objects; later lookups pass Long ids.
        baseDataMap.putAll(objectMap);
    }

    /**
     * 从基础资料对象当中获取主单据标识。
     *
     * @param baseData 基础资料对象。
     * @return 获取的主单据标识，如果没有获取成功，则返回0。
     */
    private Long getMasterIdFromDynamicObject(DynamicObject baseData) {
        // 0 is the fallback, so records without a master all group under key 0 in
        // getMasterIdToIdInfo.
        Long masterId = 0L;
        if (baseData == null) {
            return masterId;
        }
        Object value = baseData.get(masterIdPropName);
        // When the property is "masterid" and has no value, the raw id property "masterid_id" is
        // tried instead.
        if (null == value && "masterid".equals(masterIdPropName)) {
            value = baseData.get("masterid_id");
        }
        // A referenced object yields its primary key and a Long is returned as is; any other value
        // type yields 0.
        if (value instanceof DynamicObject) {
            DynamicObject masterObj = (DynamicObject)value;
            masterId = (Long)masterObj.getPkValue();
        } else if (value instanceof Long) {
            return (Long)value;
        }
        return masterId;
    }

    /**
     * 按照历史方式进行校验。
     *
     * @param ctrlView 权限控制视图。
     * @param unableCancelData 不能被取消分配的数据信息。
     * @param params 可以取消分配的资料ID和组织ID。
     */
    private void validateOnOldModel(DynamicObject ctrlView, Map<Long, Set<Long>> unableCancelData, List<Object[]> params) {
        // 取消分配的数据集合。
        Map<Long, Set<Long>> cancelDataMap = copyCancelData();
        long viewId = (Long)ctrlView.getPkValue();
        // 根据当前的组织查询其下级组织IDs。
        // 'key' is parent org id,'value' is org ids which can be assigned.
        Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(viewId);
        // 需要使用组织按照树形结构，查询出来所有的组织信息。
        // 'key' is parent org id,'value' is org ids which can be assigned.
        Map<Long, List<Long>> allSubOrgIdsMap = getAllSubOrgIdsMap(viewId);
        // 已分配且控制策略为“1”的使用登记信息。
        // 'key' is data id. 'value' is org ids which can be assigned.
        Map<Long, List<Long>> dataUseRegMap = getDataCuUseRegMap(directSubOrgIdsMap, entity);
        // 需要判断使用组织和创建组织不一样的数据。
        // 'key' is data id. 'value' is org ids which can be assigned.
        Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(directSubOrgIdsMap, entity);
        // 是否为存在除外表的个性化实体。
        boolean customEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
        // 主数据标识与资料标识的对应关系。
        // 'key' is masterId. 'value' is datas which the masterId points to.
        Map<Long, List<Long>> masterId2IdMap = getMasterIdToIdInfo();
        // 是否启用了版本化管理。
        boolean isEnableHistory = BaseDataBusinessServiceUtils.isEnableVersion(entity);
        for (Map.Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {
            Long currentDataId = entry.getKey();
            Long masterId = 0L;
            DynamicObject baseData = baseDataMap.get(currentDataId);
            // Records not loaded by initDataInfo, such as ids that don't exist, are skipped
            // without a result entry.
            if (null == baseData) {
                continue;
            }
            // The master id is resolved only for custom entities; otherwise it stays 0.
            if (customEntity) {
                masterId = this.getMasterIdFromDynamicObject(baseData);
            }
            // 当前需要取消分配的资料ID，以及取消分配的组织。
            Set<Long> useOrgIds = entry.getValue();
            for (Long orgId : useOrgIds) {
                // 已确定不能取消分配的资料和组织。
                if (this.unableCancelDataIdOrgSet.contains(currentDataId.toString() + orgId)) {
                    treeDataSubUnCancelAssign(unableCancelData, currentDataId, orgId);
                    continue;
                }
                // 当前选择的组织包含的所有下级组织。
                Set<Long> subOrgIds = new HashSet<>(16);
                // subOrgIds is filled only for custom entities whose record has strategy "1";
                // otherwise it stays empty and the strategy "1" branch of customValidate cannot
                // match.
                if (customEntity) {
                    // 控制策略为“1”时，取当前组织的所有下级组织。
                    if ("1".equals(baseData.getString("ctrlstrategy"))
                        && !CollectionUtils.isEmpty(allSubOrgIdsMap.get(orgId))) {
                        subOrgIds.addAll(allSubOrgIdsMap.get(orgId));
                    }
                }
                // 校验是否存在个性化数据。
                if (!isEnableHistory && customEntity) {
                    boolean customDataCheckResult =
                        this.customValidate(masterId2IdMap, currentDataId, masterId, orgId, subOrgIds);
                    // A pair with personalized data is skipped here; its message comes later from
                    // personalDataMap and unableCancelMap.
                    if (customDataCheckResult) {
                        continue;
                    }
                }
                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
                // An org with no direct subordinates is cancelled at once, without the subordinate
                // or same-master expansion below.
                if (CollectionUtils.isEmpty(directSubOrgIds)) {
                    params.add(this.packCancelParams(currentDataId, orgId));
                    continue;
                }
                // Blocked when the record is still assigned with strategy "1" in a subordinate org
                // that is not part of this request.
                Long unableOrgId = this.getAlreadyAssignSubOrgId(useOrgIds, currentDataId, directSubOrgIdsMap,
                    dataUseRegMap, orgId);
                if (null != unableOrgId) {
                    unableCancelData.computeIfAbsent(currentDataId, k -> new HashSet<>(10)).add(orgId);
                } else {
                    // 自身数据与要取消分配的组织ID
                    params.add(this.packCancelParams(currentDataId, orgId));
                    // 需要判断使用组织与创建组织不一样的数据，查询下级使用组织不是当前使用组织的那部分。
                    params.addAll(this.packNotCuParams(isNotCuDataUseRegMap, currentDataId, useOrgIds, directSubOrgIds));
                    // 同一主数据下的资料与要取消分配的组织ID
                    params.addAll(this.packCustomDataParams(masterId2IdMap, currentDataId, masterId, orgId));
                }
            }
        }
    }

    /**
     * 拷贝需要取消分配的数据信息。
     *
     * @return 拷贝后的数据信息。
     */
    private Map<Long, Set<Long>> copyCancelData() {
        // Inner sets are copied too, so changes to the copy and to dataId2UseOrgIdMap stay
        // independent.
        Map<Long, Set<Long>> copy = new HashMap<>(this.dataId2UseOrgIdMap.size());
        for (Map.Entry<Long, Set<Long>> entry : this.dataId2UseOrgIdMap.entrySet()) {
            copy.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        return copy;
    }

    /**
     * 获取需要判断的组织ID对应的下级组织信息。
     *
     * @param viewId 权限控制视图ID。
     * @return 组织ID，以及对应的下级组织ID集合。
     */
    private Map<Long, List<Long>> getDirectSubOrgIdsMap(long viewId) {
        ORM orm = ORM.create();
        Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
        // 所有支持的组织ID集合。
        Set<Long> orgIds = new HashSet<>(16);
        // Gathers the orgs of every record and gives each one an empty list before the query fills
        // them.
        for (Map.Entry<Long, Set<Long>> entry : this.dataId2UseOrgIdMap.entrySet()) {
            Set<Long> dataOrgIds = entry.getValue();
            orgIds.addAll(dataOrgIds);
            for (Long orgId : orgIds) {
                directSubOrgIdsMap.put(orgId, new ArrayList<>(16));
            }
        }
        // 从组织结构中，查询 parent.id 包含 orgIds 的数据。
        QFilter[] filters = {new QFilter("view.id", "=", viewId), new QFilter(FIELD_ORG_PARENT_ID, "in", orgIds)};
        try (DataSet ds =
            orm.queryDataSet(this.getClass().getName(), ENTITY_ORG_STRUCTURE, FIELD_ORG_ID + "," + FIELD_ORG_PARENT_ID,
                filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong(FIELD_ORG_ID);
                Long orgParentId = row.getLong(FIELD_ORG_PARENT_ID);
                if (null == orgId || null == orgParentId) {
                    continue;
                }
                // The parent is always a key because the filter limits parents to orgIds, each of
                // which was given a list above.
                directSubOrgIdsMap.get(orgParentId).add(orgId);
            }
        }
        return directSubOrgIdsMap;
    }

    /**
     * 获取当前取消分配的组织下面的所有子级组织，按照树形结构进行加载。
     *
     * @param viewId 组织机构的权限控制视图标识。
     * @return 'Key' is org id. 'Value' is the children org id.
     */
    private Map<Long, List<Long>> getAllSubOrgIdsMap(long viewId) {
        // The union of all target orgs is expanded through the org service; the boolean argument
        // is passed through as is.
        Map<Long, Set<Long>> cancelDataMap = this.copyCancelData();
        Set<Long> useOrgIds = new HashSet<>(cancelDataMap.size());
        for (Map.Entry<Long, Set<Long>> entry : cancelDataMap.entrySet()) {
            useOrgIds.addAll(entry.getValue());
        }
        return OrgUnitServiceHelper.getAllSubordinateOrgMap(viewId, new ArrayList<>(useOrgIds), true);
    }

    /**
     * 查询出来当前要取消分配的数据在直接下级组织中已分配且控制策略为“1”的使用登记信息。
     *
     * @param directSubOrgIdsMap 资料对应直接下级组织。
     * @param entity 资料标识。
     * @return 'key' is data id. 'value' is members of data.
     */
    private Map<Long, List<Long>> getDataCuUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {
        // createOrgId is null here because the assigned branch never reads it.
        return getDataUseRegMap(directSubOrgIdsMap, entity, null, true);
    }

    /**
     * 获取数据对应的使用组织信息。
     *
     * @param directSubOrgIdsMap 组织机构和对应使用组织的关系集合。
     * @param entity 实体标识。
     * @param createOrgId 非控制数据查询时需要排除的组织标识。
     * @param isSelectCuData 是否只查询已分配且控制策略为“1”的数据。
     * @return 'key' is data id. 'value' is org ids which can be assigned.
     */
    private Map<Long, List<Long>> getDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity,
        Long createOrgId, boolean isSelectCuData) {
        // The query is limited to direct subordinates of the target orgs, taken from
        // directSubOrgIdsMap.
        Set<Object> orgIds = new HashSet<>(16);
        List<Object> dataIds = new ArrayList<>(dataId2UseOrgIdMap.size());
        for (Map.Entry<Long, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Long dataId = entry.getKey();
            dataIds.add(dataId);
            for (Long orgId : entry.getValue()) {
                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
                if (!CollectionUtils.isEmpty(directSubOrgIds)) {
                    orgIds.addAll(directSubOrgIds);
                }
            }
        }
        // No subordinates means no query and an empty map.
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        // 获取使用组织子表。
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String dataTableName = dt.getAlias();
        String dataTableUseName = dataTableName + "UseReg";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
            String.format("SELECT mu.fdataid,mu.fuseorgid uoid from %s mu INNER JOIN %s m on m.fid = mu.fdataid where ",
                dataTableUseName, dataTableName));
        sqlBuilder.appendIn("mu.fdataid", dataIds).append(" and ");
        sqlBuilder.appendIn("mu.fuseorgid", orgIds.toArray(new Object[0]));
        // The assigned variant wants assigned rows with strategy "1"; the other wants unassigned
        // rows whose creating org differs from the use org.
        if (isSelectCuData) {
            sqlBuilder.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1';");
        } else {
            sqlBuilder.append(" and mu.FisAssign = '0' and mu.fcreateorgid <> mu.fuseorgid;");
        }
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sqlBuilder, rs -> {
            Map<Long, List<Long>> map = new HashMap<>(orgIds.size());
            while (rs.next()) {
                Long dataId = rs.getLong(1);
                Long useOrgId = rs.getLong(2);
                // In the unassigned variant a key is created for every row, but rows whose use org
                // equals createOrgId are not added. Example: createOrgId 1 and rows (10,1),(10,4)
                // give 10→[4].
                if (isSelectCuData) {
                    map.computeIfAbsent(dataId, k -> new ArrayList<>(16)).add(useOrgId);
                } else {
                    List<Long> orgIdList = map.computeIfAbsent(dataId, k -> new ArrayList<>(16));
                    if (!createOrgId.equals(useOrgId)) {
                        orgIdList.add(useOrgId);
                    }
                }
            }
            return map;
        });
    }

    /**
     * 获取普通控制下面使用组织和创建组织不相同的数据。
     *
     * @param directSubOrgIdsMap 需要判断的组织和该组织对应的下级组织信息。
     * @param entity 资料标识。
     * @return 'key' is data id. 'value' is org ids which can be assigned.
     */
    private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {
        // Uses the current org as the org to leave out of the unassigned registrations.
        return getDataUseRegMap(directSubOrgIdsMap, entity, this.currentOrgId, false);
    }

    /**
     * 根据主单据标识获取对应的数据。
     *
     * @return 主单据标识对应的数据标识。'key' is masterId, 'value' is members of it.
     */
    private Map<Long, List<Long>> getMasterIdToIdInfo() {
        // Groups every loaded record by its master id, so a master's list holds the master record
        // and all its copies.
        Map<Long, List<Long>> masterId2IdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : this.baseDataMap.values()) {
            Long masterId = this.getMasterIdFromDynamicObject(dynamicObject);
            masterId2IdMap.computeIfAbsent(masterId, k -> new ArrayList<>(1)).add((Long)dynamicObject.getPkValue());
        }
        return masterId2IdMap;
    }

    /**
     * 树形结构的基础资料数据过滤。
     *
     * @param unableCancelData 不能被取消分配的数据信息。
     * @param dataId 当前的数据ID。
     * @param orgId 当前的组织ID。
     */
    private void treeDataSubUnCancelAssign(Map<Long, Set<Long>> unableCancelData, Long dataId, Long orgId) {
        // Only tree data is recorded, and only when unableCancelData already has entries; in other
        // cases the marked pair is just skipped.
        if (!this.isTreeTypeBaseData || CollectionUtils.isEmpty(unableCancelData)) {
            return;
        }
        unableCancelData.computeIfAbsent(dataId, k -> new HashSet<>(10)).add(orgId);
    }

    /**
     * 自定义业务校验，主要校验是否存在个性化数据。
     *
     * @param masterId2IdMap 主数据标识与资料标识的对应关系。
     * @param currentDataId 当前数据ID。
     * @param masterId 当前数据的主数据标识。
     * @param useOrgId 当前要取消分配的使用组织。
     * @param subOrgIds 当前选择组织的下级组织信息。
     * @return true-代表需要将该条数据过滤掉，false-代表不需要处理。
     */
    private boolean customValidate(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId, Long useOrgId,
        Set<Long> subOrgIds) {
        // Checks every record that shares this master for a copy that blocks cancelling the use
        // org.
        Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
        boolean hasCustomData = false;
        // The list exists because masterId was computed from a baseDataMap record and
        // masterId2IdMap was built from all of them.
        List<Long> dataIds = masterId2IdMap.get(masterId);
        for (Long dataId : dataIds) {
            DynamicObject curObj = this.baseDataMap.get(dataId);
            if (null == curObj) {
                continue;
            }
            Long createOrgId = curObj.getLong("createorg.id");
            String ctrlStrategy = curObj.getString("ctrlstrategy");
            // With strategy "1", a non-master record created in a subordinate of the target org
            // counts as personalized data.
            if ("1".equals(ctrlStrategy)) {
                if (!masterId.equals(dataId) && subOrgIds.contains(createOrgId)) {
                    if (isTreeTypeBaseData) {
                        unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(16)).add(useOrgId);
                        excludeUnableCancelData(unableCancelData2OrgMap);
                    }
                    String createOrgName = String.valueOf(curObj.get("createorg.name"));
                    String number = curObj.getString(this.numberField);
                    // Keyed by the copy's number with the creating-org names;
                    // showCancelAssignErrorTip looks it up by the selected record's number.
                    this.personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16)).add(createOrgName);
                    hasCustomData = true;
                }
            } else {
                if (!masterId.equals(dataId) && useOrgId.equals(createOrgId)) {
                    if (isTreeTypeBaseData) {
                        unableCancelData2OrgMap.computeIfAbsent(currentDataId, k -> new HashSet<>(16)).add(createOrgId);
                        excludeUnableCancelData(unableCancelData2OrgMap);
                    }
                    String number = curObj.getString(this.numberField);
                    this.personalDataMap.computeIfAbsent(number, k -> new HashSet<>(16)).add(this.useOrgId2NameMap.get(useOrgId));
                    hasCustomData = true;
                }
            }
        }
        if (isTreeTypeBaseData && !unableCancelData2OrgMap.isEmpty()) {
            // 把不满足条件的数据的信息去掉，去掉的只是使用组织的范围，而不是直接去掉不需要取消分配的数据。
            excludeUnableCancelData(unableCancelData2OrgMap);
        }
        // The pair is added to unableCancelMap, and true makes validateOnOldModel skip it.
        if (hasCustomData) {
            Set<Long> tempOrgIds = this.unableCancelMap.get(currentDataId);
            if (null == tempOrgIds) {
                tempOrgIds = new HashSet<>(16);
            }
            this.unableCancelMap.put(currentDataId, tempOrgIds);
            tempOrgIds.add(useOrgId);
        }
        return hasCustomData;
    }

    /**
     * 存储不能取消分配的资料ID与组织ID的组合。
     */
    private Set<String> unableCancelDataIdOrgSet;

    /**
     * 存储资料控制策略。
     */
    private Map<Long, String> dataStrategyMap;

    /**
     * 存储个性化数据信息。
     */
    private Map<String, Set<String>> personalDataMap;

    /**
     * 存储当前资料信息。
     */
    private Map<Object, DynamicObject> baseDataMap;

    /**
     * 打包对应的取消组织和资料标识。
     *
     * @param dataId 资料标识。
     * @param orgId 组织标识。
     * @return 打包后的结果。
     */
    private Object[] packCancelParams(Long dataId, Long orgId) {
        // Index 0 is the data id and index 1 the org id; deletion, grouping and success tips all
        // read this order.
        Object[] param = new Object[2];
        param[0] = dataId;
        param[1] = orgId;
        return param;
    }

    /**
     * 打包组织和资料数据。
     *
     * @param isNotCuDataUseRegMap 非控制策略数据信息。
     * @param currentDataId 当前需要操作的资料ID。
     * @param useOrgIds 当前数据ID需要操作的使用组织IDs。
     * @param directSubOrgIds 当前组织ID对应的直接下级组织IDs。
     * @return 打包后的组织和使用组织参数。
     */
    private List<Object[]> packNotCuParams(Map<Long, List<Long>> isNotCuDataUseRegMap, Long currentDataId,
        Set<Long> useOrgIds, List<Long> directSubOrgIds) {
        // Only direct subordinates where the record is registered unassigned and was created in
        // another org are considered.
        List<Long> isNotCuOrgIds = this.getIsNotCuOrgIds(currentDataId, directSubOrgIds, isNotCuDataUseRegMap);
        if (CollectionUtils.isEmpty(isNotCuOrgIds)) {
            return Collections.emptyList();
        }
        List<Object[]> params = new ArrayList<>(isNotCuOrgIds.size());
        // 不在当前选择组织中的这部分下级组织，一并取消分配。
        for (Long notCuOrgId : isNotCuOrgIds) {
            // Orgs already in this request are left out here because their own loop pass handles
            // them.
            if (!useOrgIds.contains(notCuOrgId)) {
                params.add(this.packCancelParams(currentDataId, notCuOrgId));
            }
        }
        return params;
    }

    /**
     * 获取当前数据在直接下级组织中，使用组织与创建组织不一致的使用组织。
     *
     * @param dataId 当前数据标识。
     * @param directSubOrgIds 当前组织对应的下级组织信息。
     * @param isNotCuDataUseRegMap 当前业务下，所有创建和使用不一致的数据信息。
     * @return 属于直接下级组织的使用组织信息。
     */
    private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds,
        Map<Long, List<Long>> isNotCuDataUseRegMap) {
        List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
        List<Long> isNotCuOrgIds = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(useOrgIds)) {
            return isNotCuOrgIds;
        }
        for (Long useOrgId : useOrgIds) {
            // Keeps only registrations that fall in a direct subordinate of the current org.
            if (directSubOrgIds.contains(useOrgId)) {
                isNotCuOrgIds.add(useOrgId);
            }
        }
        return isNotCuOrgIds;
    }

    /**
     * 从当前的资料ID获取其主数据，以及相关的其他资料ID，包含自身。
     *
     * @param masterId2IdMap 主数据标识与资料标识的对应关系。
     * @param currentDataId 当前需要判断的数据ID。
     * @param masterId 主数据标识。
     * @param orgId 当前资料当前选择的组织ID。
     * @return 打包后的取消参数。
     */
    private List<Object[]> packCustomDataParams(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId,
        Long orgId) {
        List<Long> dataIds = masterId2IdMap.get(masterId);
        // Nothing is added when the current record is itself the master or the group is missing;
        // otherwise every record in the group, the current one included, gets the org.
        if (currentDataId.equals(masterId) || CollectionUtils.isEmpty(dataIds)) {
            return Collections.emptyList();
        }
        List<Object[]> params = new ArrayList<>(dataIds.size());
        dataIds.forEach(dataId -> params.add(this.packCancelParams(dataId, orgId)));
        return params;
    }

    /**
     * 获取资料在当前组织的下级组织中已经分配过、且本次未选择取消分配的组织ID。
     *
     * @param useOrgIds 当前组织ID集合。
     * @param dataId 数据ID。
     * @param directSubOrgIdsMap 需要判断的组织ID集合。
     * @param dataUseRegMap 数据与使用组织的关系信息。
     * @param currentOrgId 当前需要判断的组织标识。
     * @return 已分配的下级组织ID，没有则返回null。
     */
    private Long getAlreadyAssignSubOrgId(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
        Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {
        // Only the strategy "1" assigned registrations in subordinate orgs can block.
        List<Long> useOrgList = dataUseRegMap.get(dataId);
        if (CollectionUtils.isEmpty(useOrgList)) {
            return null;
        }
        // 同时获取到间接下级组织，但不包含自己
        Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
        for (Long useOrgId : useOrgList) {
            // 如果当前的使用组织存在于其下级组织集合，并且不在当前需要取消分配的组织IDs中，则不能取消分配。
            if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
                // For tree data the block is spread to related records through
                // excludeUnableCancelData before the first blocking org is returned.
                if (isTreeTypeBaseData) {
                    Map<Long, Set<Long>> unableCancelData2OrgMap = new HashMap<>(16);
                    unableCancelData2OrgMap.computeIfAbsent(dataId, k -> new HashSet<>(10)).add(currentOrgId);
                    excludeUnableCancelData(unableCancelData2OrgMap);
                }
                return useOrgId;
            }
        }
        return null;
    }

    /**
     * 递归，同时获取到间接下级组织
     *
     * @param directSubOrgIdsMap 组织ID与其直接下级组织ID的对应关系。
     * @param currentSelectOrgId 当前选择的组织ID。
     * @return 直接和间接下级组织ID集合。
     */
    private Set<Long> getDirectAndInDirectSubOrgIds(Map<Long, List<Long>> directSubOrgIdsMap,
        Long currentSelectOrgId) {
        // Requires a list for currentSelectOrgId; the only caller reaches here after checking that
        // the list is non-empty.
        Set<Long> directAndInDirectSubOrgIds = new HashSet<>(directSubOrgIdsMap.size());
        List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
        directAndInDirectSubOrgIds.addAll(directSubOrgIds);
        for (Long inDirectSubOrgId : directSubOrgIds) {
            // Lists exist only for requested orgs, so the descent stops below orgs that were not
            // requested.
            List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
            if (CollectionUtils.isEmpty(inDirectSubOrgIds)) {
                continue;
            }
            directAndInDirectSubOrgIds.addAll(getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, inDirectSubOrgId));
        }
        return directAndInDirectSubOrgIds;
    }

    /**
     * 取消分配之前的扩展业务。
     *
     * @param entity 资料标识。
     * @param cancelData 取消分配的资料组织信息。
     * @param params 要取消分配的数据和组织信息。
     * @param result 出现异常的信息，数据ID和组织ID。
     */
    public static ExtActionInfo beforeUnAssign(String entity, Map<Long, Set<Long>> cancelData, List<Object[]> params,
        List<CancelAssignResult> result) {
        // With nothing to cancel the extension is not called and execution is allowed.
        if (CollectionUtils.isEmpty(cancelData)) {
            return new ExtActionInfo(true);
        }
        IBaseDataSubExtService ext = BaseDataBusinessServiceUtils.getBaseDataSubExtService(entity);
        ExtActionInfo extActionInfo = ext.beforeUnAssign(entity, cancelData);
        // The extension's data maps record id to org id and message for pairs it refuses.
        Map<Long, Map<Long, String>> unAssignCheckResMap = extActionInfo.getData();
        if (CollectionUtils.isEmpty(unAssignCheckResMap)) {
            return extActionInfo;
        }
        // 有不能取消分配的数据。
        for (Map.Entry<Long, Map<Long, String>> entry : unAssignCheckResMap.entrySet()) {
            Long dataId = entry.getKey();
            Map<Long, String> value = entry.getValue();
            // One failure result per record, listing all refused orgs with their messages joined
            // by newlines.
            CancelAssignResult rs = new CancelAssignResult();
            rs.setSuccess(false);
            rs.setDataId(dataId);
            rs.setOrgIds(new ArrayList<>(value.keySet()));
            rs.setErrorMsg(String.join("\n", value.values()));
            result.add(rs);
            Set<Long> cancelDataSet = cancelData.get(dataId);
            if (!CollectionUtils.isEmpty(cancelDataSet)) {
                // Refused orgs are removed from the caller's map in place.
                cancelDataSet.removeAll(value.keySet());
            }
        }
        // 根据剩余可取消分配的数据重新组织参数。
        if (!params.isEmpty()) {
            // params is rebuilt from the remaining sets, so only surviving pairs stay and repeated
            // pairs collapse. Example: {10:{1,2}} after refusing org 2 gives params [(10,1)].
            params.clear();
            for (Map.Entry<Long, Set<Long>> entry : cancelData.entrySet()) {
                Set<Long> values = entry.getValue();
                values.forEach(orgId -> params.add(new Object[] {entry.getKey(), orgId}));
            }
        }
        return extActionInfo;
    }

    /**
     * 执行后置操作。
     *
     * @param entity 资料标识。
     * @param cancelData 取消分配的数据，key是dataId，values是orgIds。
     */
    public static void afterUnAssign(String entity, Map<Long, Set<Long>> cancelData) {
        // An empty map runs no after-hook.
        if (CollectionUtils.isEmpty(cancelData)) {
            return;
        }
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin != null) {
            // The plugin's after-hook runs on a pool thread, so its failures do not reach this
            // call.
            BaseDataThreadPools.execute(() -> {
                baseDataCtrlPlugin.afterUnAssign(entity, cancelData);
            }, BaseDataTaskType.CTRL_UNASSIGN_TASK);
        }
    }

    /**
     * 显示校验通知。
     *
     * @param checkResult 验证结果集合。
     */
    private void showCancelAssignErrorTip(List<Object[]> checkResult, Map<Long, Set<Long>> unableCancelData) {
        // Only one kind of message is reported per run: tree child conflicts first, then
        // personalized data, then plugin or subordinate failures.
        if (!this.unableCancelAssignDataMap.isEmpty()) {
            this.showTreeDataValidateTipNotification();
            return;
        }
        if (!this.personalDataMap.isEmpty()) {
            // 查询不能取消分配的组织名称。
            Map<Long, String> orgNameMap = getOrgNameMap(this.unableCancelMap);
            Set<Map.Entry<Long, Set<Long>>> unableCancelES = this.unableCancelMap.entrySet();
            for (Map.Entry<Long, Set<Long>> entry : unableCancelES) {
                Long dataId = entry.getKey();
                Set<Long> useOrgIds = entry.getValue();
                // A one-entry map so each result covers a single record.
                Map<Long, Set<Long>> unableCancelMap = new HashMap<>(1);
                unableCancelMap.put(dataId, useOrgIds);
                String number = this.dataId2NumberMap.get(dataId);
                // Looked up by the selected record's number; a record without a matching entry
                // gets the subordinate message below instead.
                Set<String> customerOrgCol = this.personalDataMap.get(number);
                // 存在个性化数据时，提示先删除个性化数据。
                if (!CollectionUtils.isEmpty(customerOrgCol)) {
                    for (String orgName : customerOrgCol) {
                        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在个性化数据，请先删除个性化数据再取消分配。",
                            "BaseDataCancelAdapter_1", SYSTEM_TYPE, new Object[0]);
                        // One result per personalized org name, each carrying the record's whole
                        // blocked org set.
                        this.addResult(unableCancelMap, String.format(msg, number, orgName), false);
                    }
                    continue;
                }
                // 默认情况，整条记录都没法操作。
                for (Long useOrgId : useOrgIds) {
                    String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                        "BaseDataCancelAdapter_3", SYSTEM_TYPE, new Object[0]);
                    this.addResult(unableCancelMap, String.format(msg, number, orgNameMap.get(useOrgId)), false);
                }
            }
            return;
        }
        // When the plugin returned failures they are shown, and subordinate blocks in
        // unableCancelData are not reported.
        if (unableCancelData.isEmpty()) {
            if (checkResult.isEmpty()) {
                return;
            }
            this.addBusinessValidateErrorTip(checkResult);
        } else {
            if (checkResult.isEmpty()) {
                this.getUnableCancelAssignMsg(unableCancelData);
                return;
            }
            this.addBusinessValidateErrorTip(checkResult);
        }
    }

    /**
     * 树形业务提示错误信息通知。
     */
    private void showTreeDataValidateTipNotification() {
        // The message is loaded once and formatted with record number and org name in each pass.
        String msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配或者删除该下级资料。", "BaseDataCancelAdapter_2", SYSTEM_TYPE, new Object[0]);
        // Iterates unableCancelMap, not unableCancelAssignDataMap, adding one result per record
        // and org.
        for (Map.Entry<Long, Set<Long>> entry : this.unableCancelMap.entrySet()) {
            String dataNumber = this.dataId2NumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                Map<Long, Set<Long>> tempErrorMap = new HashMap<>(1);
                Set<Long> tempOrgSet = new HashSet<Long>(1);
                tempOrgSet.add(value);
                tempErrorMap.put(entry.getKey(), tempOrgSet);
                // Names come from the requested orgs, so an org outside that set shows a null
                // name.
                String orgName = this.useOrgId2NameMap.get(value);
                this.addResult(tempErrorMap, String.format(msg, dataNumber, orgName), false);
            }
        }
    }

    /**
     * 添加结果信息。
     *
     * @param unableCancelData 不能被取消分配的数据信息，key是资料ID，values是组织ID。
     * @param errorMsg 结果信息。
     * @param isSuccess 是否取消分配成功。
     */
    private void addResult(Map<Long, Set<Long>> unableCancelData, String errorMsg, boolean isSuccess) {
        // One result per map entry, with the entry's org set copied into a list.
        Set<Map.Entry<Long, Set<Long>>> entrySet = unableCancelData.entrySet();
        for (Map.Entry<Long, Set<Long>> entry : entrySet) {
            CancelAssignResult cancelAssignResult = new CancelAssignResult();
            cancelAssignResult.setDataId(entry.getKey());
            cancelAssignResult.setOrgIds(new ArrayList<>(entry.getValue()));
            cancelAssignResult.setSuccess(isSuccess);
            cancelAssignResult.setErrorMsg(errorMsg);
            this.result.add(cancelAssignResult);
        }
    }

    /**
     * 添加业务错误信息。
     *
     * @param checkResult 业务错误信息。
     */
    private void addBusinessValidateErrorTip(List<Object[]> checkResult) {
        if (checkResult.isEmpty()) {
            return;
        }
        for (Object[] checkResultTemp : checkResult) {
            // Ids go through toString to accept any numeric type.
            Long dataId = Long.valueOf(checkResultTemp[0].toString());
            Long orgId = Long.valueOf(checkResultTemp[1].toString());
            // A null plugin message becomes empty text at the end of the formatted message.
            String errorMsg = null == checkResultTemp[2] ? "" : checkResultTemp[2].toString();
            Map<Long, Set<Long>> errorMap = new HashMap<>(1);
            Set<Long> errorSet = new HashSet<>(1);
            errorSet.add(orgId);
            errorMap.put(dataId, errorSet);
            String number = this.dataId2NumberMap.get(dataId);
            String orgName = this.useOrgId2NameMap.get(orgId);
            String msg = ResManager.loadKDString("%1$s：在组织【%2$s】取消分配失败。%3$s", "BaseDataCancelAdapter_0", SYSTEM_TYPE, new Object[0]);
            this.addResult(errorMap, String.format(msg, number, orgName, errorMsg), false);
        }
    }

    /**
     * 获取不能取消分配的组织数据信息。
     *
     * @param unableCancelData 不能被取消分配的数据信息。
     */
    private void getUnableCancelAssignMsg(Map<Long, Set<Long>> unableCancelData) {
        // Names are fetched for every blocked org in one query.
        Map<Long, String> orgNameMap = getOrgNameMap(unableCancelData);
        for (Map.Entry<Long, Set<Long>> entry : unableCancelData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = this.dataId2NumberMap.get(dataId);
            Set<Long> values = entry.getValue();
            // One result per blocked org, each carrying the record's whole blocked set. Example:
            // record 10 blocked in {1,2} gives two results with orgIds [1,2], one naming org 1 and
            // one naming org 2.
            for (Long orgId : values) {
                String msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                    "BaseDataCancelAdapter_3", SYSTEM_TYPE, new Object[0]);
                Map<Long, Set<Long>> unableCancelDataTemp = new HashMap<>(10);
                unableCancelDataTemp.put(dataId, values);
                this.addResult(unableCancelDataTemp, String.format(msg, dataNumber, orgNameMap.get(orgId)), false);
            }
        }
    }

    /**
     * 获取组织ID对应的组织名称。
     *
     * @param unableCancelData 不能被取消分配的数据和组织数据信息。
     * @return 'key' is org id. 'value' is org name.
     */
    private static Map<Long, String> getOrgNameMap(Map<Long, Set<Long>> unableCancelData) {
        // A null map is treated as empty.
        Set<Long> orgIds = new HashSet<>();
        Optional.ofNullable(unableCancelData).orElseGet(Collections::emptyMap).values().forEach(orgIds::addAll);
        QFilter[] filters = {new QFilter("id", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", filters);
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
        return orgNameMap;
    }

    /**
     * 增加成功提示。
     *
     * @param params 需要取消分配的参数，key是资料Id，values是组织Ids。
     */
    private void showCancelSuccessTip(List<Object[]> params) {
        // Groups the cancelled pairs by record; repeated pairs collapse in the sets.
        Map<Long, Set<Long>> successMap = new HashMap<>(params.size());
        for (Object[] param : params) {
            Long dataId = Long.valueOf(param[0].toString());
            Long orgId = Long.valueOf(param[1].toString());
            successMap.computeIfAbsent(dataId, k -> new HashSet<Long>()).add(orgId);
        }
        // The plugin after-hook is scheduled before the success results are added.
        afterUnAssign(this.entity, successMap);
        this.addResult(successMap, "", true);
    }

    /**
     * 写入操作日志。
     *
     * @param params 生效的组织和资料信息。
     */
    private void writOpLog(List<Object[]> params) {
        // No pairs means no operation log.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        // One log entry covers the whole run, however many pairs were cancelled.
        List<AppLogInfo> logs = new ArrayList<>(1);
        Date opTime = new Date();
        // Reads user, account, tenant, client and language from the current request context.
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(this.currentOrgId);
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setClientType(context.getClient());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(opTime);
        appLogInfo.setOpName("Cancel Assign",
            new MultiLangEnumBridge("取消分配", "BaseDataCancelAdapter_4", SYSTEM_TYPE));
        appLogInfo.setOpDesc(new MultiLangEnumBridge(
            "操作完成，详情可见管控日志，具体路径：【基础服务云】-【企业建模】-【管控策略】-【管控日志】。", "BaseDataCancelAdapter_5", SYSTEM_TYPE),
            new String[0]);
        appLogInfo.setBizObjID(this.entity);
        appLogInfo.setBizAppID(this.opLogAppId);
        logs.add(appLogInfo);
        LogServiceHelper.addBatchLog(logs);
    }

}
