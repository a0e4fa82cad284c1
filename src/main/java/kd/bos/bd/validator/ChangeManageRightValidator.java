/*
 * Checks whether controlled base data created by a use organization may have its management right
 * transferred to a target organization, and returns a BaseDataResponse telling whether any of the
 * data can still be transferred. The entry method runs a fixed sequence of whole-request checks
 * and returns the first failure. These cover parameters, the target org, control status, function
 * permission, distinct orgs, the control view, data existence, data rules, creator, strategy and
 * target-org position. It then hands a mutable copy of the ids to a pruning pipeline:
 * individualized data, duplicate numbers, step-by-step assignment records, then plugin and
 * extension-service checks. Each pruning stage removes failing ids and records one message per id
 * in the response result map. For tree entities, a failing or selected node drags in every node
 * under its root, using the entity, numberField and masterIdPropName state held by the validator.
 */
package kd.bos.bd.validator;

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
import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 基础资料转让管理权校验器
 */
public class ChangeManageRightValidator extends AbstractBaseDataValidator {

    /**
     * Field path used both as the filter and as the selected column when reading the organization
     * structure table.
     */
    private static final String ORG_ID = "org.id";
    /**
     * Permission item id passed unchanged to both the function permission check and the data rule
     * check.
     */
    private static final String ORG_PERM_CHANGE = "4730fc9f000000ac";
    /**
     * 组织结构表
     */
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    /**
     * Organization entity, queried for the target org and for organization names shown in
     * messages.
     */
    private static final String ORG_ENTITY = "bos_org";

    /**
     * The entity key is assigned before init() runs; numberField and masterIdPropName used
     * throughout are not set in this constructor.
     */
    public ChangeManageRightValidator(String entity) {
        this.entity = entity;
        init();
    }

    /**
     * Same as the five-argument overload with the function permission check switched on.
     */
    public BaseDataResponse validate(Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId) {
        return validate(useOrgId, appId, dataIds, targetOrgId, true);
    }


    /**
     * Runs the checks in order and stops at the first one that fails. The caller's dataIds set is
     * changed in place: for a tree that is not all global share, every node under the roots of the
     * selected nodes is added. Later pruning works on a list copy, so the set keeps the expanded
     * ids. Success means at least one id survived pruning. For example, with three ids where one
     * has a duplicate number in the target org, two remain, so success is true and the result map
     * holds one error.
     */
    @NotNull
    public BaseDataResponse validate(Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId, boolean isValidatePerm) {
        // Falls back to the entity's application; if metadata gives none, the parameter check
        // below reports the empty appId.
        appId = null != appId ? appId : getAppId(entity);
        BaseDataResponse response = isParamsNotEmpty(useOrgId, appId, dataIds, targetOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "=", targetOrgId));
        // The target org must exist as an organization record; only its absence is checked here.
        DynamicObject targetOrg = BusinessDataServiceHelper.loadSingle(ORG_ENTITY, "id,number,name", qFilters.toArray(new QFilter[0]));
        if (null == targetOrg) {
            response.setSuccess(false);
            response.setErrorMsg("ChangeManageRightService changeManageRight error:targetOrgId is null.");
            return response;
        }

        // Boolean.FALSE.equals means a null answer does not block the transfer; only an explicit
        // false does.
        if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entity))) {
            return new BaseDataResponse(false, ResManager.loadKDString("只有受控基础资料才能管理权转让。", "ChangeManageRightValidator_0", "bos-bd-business"));
        }

        long userId = RequestContext.get().getCurrUserId();
        // A result of 0 from the permission service means the user lacks the transfer permission
        // on the use org; callers can skip this by passing isValidatePerm false.
        if (isValidatePerm && PermissionServiceHelper.checkPermission(userId, "DIM_ORG", useOrgId, appId, entity, ORG_PERM_CHANGE) == 0) {
            String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("您没有“%s”的“管理权转让”操作的功能权限。", "ChangeManageRightValidator_1", "bos-bd-business"), caption));
        }
        // Compared with equals because both are boxed Long values; this also guarantees
        // isOrgInView below receives two distinct org ids.
        if (useOrgId.equals(targetOrgId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("使用组织和目标组织不能相同。", "ChangeManageRightValidator_14", "bos-bd-business"));
        }

        response = isOrgInView(useOrgId, targetOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        DynamicObjectCollection collection;
        String selectProperties;
        // Tree entities also read isLeaf and longNumber alongside the flat columns.
        if (BaseDataCommonService.isTreeType(entity)) {
            selectProperties = "id," + numberField + ",createOrg,status,ctrlStrategy,isLeaf,longNumber," + masterIdPropName;
        } else {
            selectProperties = "id," + numberField + ",createOrg,status,ctrlStrategy," + masterIdPropName;
        }
        QFilter idFilter = new QFilter("id", "in", dataIds);
        QFilter[] filters = {idFilter};
        collection = QueryServiceHelper.query(entity, selectProperties, filters);
        // All-or-nothing: if even one requested id has no row, the whole request fails.
        if (null == collection || collection.isEmpty() || collection.size() != dataIds.size()) {
            return new BaseDataResponse(false, ResManager.loadKDString("数据不存在。", "ChangeManageRightValidator_2", "bos-bd-business"));
        }

        /*
         * 非全局共享的树形基础资料，需要把所选数据所在根节点下的所有子节点一并转让。
         */
        if (BaseDataCommonService.isTreeType(entity) && !isAllGlobalShare(dataIds)) {
            // The query above ran before this expansion, so the creator and strategy checks below
            // see only the originally selected rows, while the data rule, target-org and pruning
            // steps see the expanded ids.
            dataIds.addAll(getAllTreeNodeIds(dataIds, useOrgId));
        }
        // Data rule permission is checked on every id, including tree nodes added by the
        // expansion.
        response = checkDataRule(useOrgId, appId, dataIds.toArray(), ORG_PERM_CHANGE, ResManager.loadKDString("管理权转让", "ChangeManageRightValidator_3", "bos-bd-business"));
        if (!response.isSuccess()) {
            return response;
        }

        // 转让基础校验
        Map<Long, String> idNumberMap = new HashMap<>(collection.size());
        String firStCtrlStrategy = collection.get(0).getString("ctrlstrategy");
        response = basicsValidate(collection, useOrgId, getCreateOrgId(collection.get(0)), firStCtrlStrategy, idNumberMap);
        if (!response.isSuccess()) {
            return response;
        }

        // 判断目标组织是否满足分配的相关校验和规则
        response = isTargetOrgCorrect(useOrgId, appId, dataIds, collection, targetOrgId);
        if (!response.isSuccess()) {
            return response;
        }

        // 校验管理权转让有效性
        List<Long> tempDataList = new ArrayList<>(dataIds);

        // 校验转让合法性
        response = validateBeforeChangeManage(useOrgId, appId, tempDataList, targetOrgId);

        // 排除校验未通过的基础资料后，仍有数据可转让则返回 true
        response.setSuccess(!CollectionUtils.isEmpty(tempDataList));
        // The result map filled during pruning is returned even when success is true, so callers
        // can report which items were left out.
        return response;
    }

    /**
     * 根据实体标识获取应用编码
     *
     * @param entityId 动态表单标识
     * @return 应用编码
     */
    private String getAppId(String entityId) {
        // A null entity key yields a null appId rather than a lookup.
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // Null when no metadata is registered for the key.
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        } else {
            return null;
        }
    }

    /**
     * 如果使用组织和目标组织，有一个任何一个组织不在对应视图下，则不允许进行转让
     *
     * @param useOrgId   使用组织 ID
     * @param targetOrgId 目标组织 ID
     * @return 校验结果
     */
    private BaseDataResponse isOrgInView(Long useOrgId, Long targetOrgId) {
        // The control view's primary key identifies which organization structure the two orgs must
        // belong to.
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entity);
        Long orgIdViewId = (Long) orgView.getPkValue();
        List<Long> orgIds = new ArrayList<>(2);
        orgIds.add(useOrgId);
        orgIds.add(targetOrgId);
        QFilter idFilter = new QFilter(ORG_ID, "in", orgIds);
        QFilter viewFilter = new QFilter("view.id", "=", orgIdViewId);
        DynamicObjectCollection doc = QueryServiceHelper.query(BOS_ORG_STRUCTURE, ORG_ID, new QFilter[]{idFilter, viewFilter});
        // Both orgs must each have a structure row in that view: two distinct ids must return
        // exactly two rows, so one missing org gives one row and fails.
        if (CollectionUtils.isEmpty(doc) || doc.size() != orgIds.size()) {
            return new BaseDataResponse(false, ResManager.loadKDString("使用组织/目标组织不在控制视图内。", "ChangeManageRightValidator_4", "bos-bd-business"));
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Checks in a fixed order and reports only the first missing value; success stays true when
     * all four are present.
     */
    private BaseDataResponse isParamsNotEmpty(Long useOrgId, String appId, Set<Long> dataIds, Long targetOrgId) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        if (null == useOrgId) {
            response.setSuccess(false);
            response.setErrorMsg("useOrgId is null");
        } else if (StringUtils.isEmpty(appId)) {
            response.setSuccess(false);
            response.setErrorMsg("appId is null");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setSuccess(false);
            response.setErrorMsg("dataIds is isEmpty");
        } else if (null == targetOrgId) {
            response.setSuccess(false);
            response.setErrorMsg("targetOrgId is null");
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    /**
     * Walks the rows and fails on the first offending one. Each row must be created by the use
     * org, share the first row's create org and strategy, and be a master record where id equals
     * master id. Private-type rows are rejected. For example, a row with id 100 and master id 100
     * passes, while id 100 with master id 90 is individualized and rejected. The use org name is
     * fetched once only for messages and is empty if the org is not found.
     */
    private BaseDataResponse basicsValidate(DynamicObjectCollection collection, long useOrgId, long firstCreateOrgId, String firStCtrlStrategy, Map<Long, String> idNumberMap) {
        // 基础数据转让基本要求
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", useOrgId);
        DynamicObject useOrg = QueryServiceHelper.queryOne(ORG_ENTITY, "id,name", qFilters);
        String useOrgName = (null == useOrg ? "" : useOrg.getString("name"));
        for (DynamicObject data : collection) {
            // The number identifies the offending row in every message below.
            String number = data.getString(this.numberField);
            // 使用组织必须是基础资料的创建组织
            long orgId = data.getLong("createorg");
            if (orgId != useOrgId) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：组织“%2$s”不是基础数据的创建组织，不允许转让管理权。", "ChangeManageRightValidator_6", "bos-bd-business"), number, useOrgName));
            }
            // 所有转让的基础资料必须是同一个创建组织
            if (firstCreateOrgId != orgId) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%1$s：创建组织相同的数据才能进行管理权转让。", "ChangeManageRightValidator_5", "bos-bd-business"), number));
            }
            // 个性化数据不允许转让
            Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(data, masterIdPropName);
            Long dataId = data.getLong("id");
            // dataId is boxed from a primitive long, so equals compares the numeric value.
            if (!dataId.equals(masterId)) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：个性化数据不允许转让管理权。", "ChangeManageRightValidator_7", "bos-bd-business"), number));
            }
            // 控制策略相同的数据
            String currentStrategy = data.getString("ctrlstrategy");
            // Any mismatch rejects the whole request; this message names no item because it
            // concerns the set as a whole.
            if (!firStCtrlStrategy.equals(currentStrategy)) {
                return new BaseDataResponse(false, ResManager.loadKDString("“控制策略”相同的数据才能转让管理权。", "ChangeManageRightValidator_8", "bos-bd-business"));
            }
            // 私有型数据不允许转让管理权
            if ("7".equals(currentStrategy)) {
                return new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：私有型数据不允许转让管理权。", "ChangeManageRightValidator_13", "bos-bd-business"), number));
            }
            // Fills the caller's id-to-number map for every row that passed.
            idNumberMap.put(data.getLong("id"), number);
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * True only when every given id has the global-share strategy: three ids with only two such
     * rows gives 2 ≠ 3, so false.
     */
    private boolean isAllGlobalShare(Set<Long> dataIds) {
        // 判断所选数据是否全部为全局共享
        QFilter[] filters = {new QFilter("ctrlstrategy", "=", "5"), new QFilter("id", "in", dataIds)};
        DynamicObjectCollection col = QueryServiceHelper.query(this.entity, "id,number,ctrlStrategy", filters);
        return col.size() == dataIds.size();
    }

    /**
     * 获取树形结构基础资料需要转让管理权的所有数据：所选数据所在根节点及其下所有层级的子节点
     *
     * @return Set 所有需要转让管理权的树形结构基础资料数据 id
     */
    public Set<Long> getAllTreeNodeIds(Set<Long> dataIds, Long useOrgId) {
        // 在业务范围内根据根节点查询其下的全部数据
        QFilter filter = new QFilter("id", "in", dataIds);
        // Reads the given nodes within the use org's usable range, with level, longnumber and
        // parent needed to locate roots.
        DynamicObjectCollection col = BaseDataServiceHelper.queryBaseData(entity, useOrgId, filter, buildSelectFields());
        List<Long> rootIds = this.getRootNodeIds(entity, col, useOrgId);
        // No root found means nothing is added to or removed from the caller's set.
        if (CollectionUtils.isEmpty(rootIds)) {
            return new HashSet<>(0);
        }
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        QFilter useRangeFilter = BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId);
        // Returns the ids the tree service finds under those roots within the use org's range. Any
        // node thus stands for its entire root tree, which is why a failing node later removes all
        // of its tree.
        return new HashSet<>(service.getChildNodeIdsByParentIds(rootIds, useRangeFilter, true));
    }

    /**
     * @param dataIds 需要获取所有关联子节点的节点Id
     * @param useOrgId 使用组织
     * @return 所有相关的树形基础资料节点
     */
    @Deprecated
    public List<DynamicObject> getAllNodes(Set<Long> dataIds, Long useOrgId) {
        // Same id set as getAllTreeNodeIds, loaded as full objects with the tree fields.
        Set<Long> ids = this.getAllTreeNodeIds(dataIds, useOrgId);
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>(0);
        } else {
            final String fields = this.buildSelectFields();
            final QFilter[] filters = {new QFilter("id", "in", ids)};
            final DynamicObject[] load = BusinessDataServiceHelper.load(this.entity, fields, filters);
            return Arrays.stream(load).collect(Collectors.toList());
        }
    }

    /**
     * 树形基础资料查询字段
     */
    private String buildSelectFields() {
        // Level and longnumber are what getRootNodeIds reads to locate roots.
        List<String> fields = new ArrayList<>(10);
        fields.add("id");
        fields.add("createorg");
        fields.add("number");
        fields.add("longnumber");
        fields.add("level");
        fields.add("isleaf");
        fields.add("parent");
        return String.join(String.valueOf(','), fields);
    }

    /**
     * Derives each node's root long number. A level-1 node contributes its own long number, and a
     * deeper node contributes the text before the first delimiter. With delimiter '.', for
     * example, "01.02.03" gives "01". A deeper node whose long number has no delimiter contributes
     * nothing. Roots are then matched by the number field, so the code relies on a root's number
     * equaling its long number, restricted to the use org's range.
     */
    private List<Long> getRootNodeIds(String entity, DynamicObjectCollection col, Long useOrgId) {
        Set<String> rootLongNumbers = new HashSet<>(16);
        String dlm = BaseDataCommonService.getLongNumberDLM(entity);
        for (DynamicObject obj : col) {
            int level = obj.getInt("level");
            String longNumber = obj.getString("longnumber");
            if (1 == level) {
                rootLongNumbers.add(longNumber);
            } else {
                if (longNumber.contains(dlm)) {
                    rootLongNumbers.add(longNumber.substring(0, longNumber.indexOf(dlm)));
                }
            }
        }
        QFilter[] filters = {new QFilter("number", "in", rootLongNumbers), BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId)};
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, "", -1);
        // Primary keys come back as objects and are converted through their string form to Long.
        return pks.stream().mapToLong(v -> Long.parseLong(v.toString())).boxed().collect(Collectors.toList());
    }

    /**
     * Applies only to the step-by-step assignment strategy. basicsValidate has already required
     * one strategy for all rows, so the first row's value stands for all of them. When assignment
     * records exist, the target must be a superior of the use org in the control view or one of
     * its direct children. For example, with superiors {A, B} and direct children {C}, target C
     * passes and target D fails.
     */
    private BaseDataResponse isTargetOrgCorrect(Long useOrgId, String appId, Set<Long> dataIds, DynamicObjectCollection col, Long targetOrgId) {
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", col.get(0).getLong("id"));
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "id,ctrlStrategy", qFilters);
        String ctrlStrategy = obj.getString("ctrlstrategy");

        // 只有逐级分配的策略需要进行是否分配的判断
        if (!"1".equals(ctrlStrategy)) {
            return new BaseDataResponse(true, "");
        }

        // Queries assignment records of all ids, including tree nodes added earlier; a failed
        // query turns into a failed response with the service's message.
        AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(new ArrayList<>(dataIds), entity, useOrgId, appId);
        if (!response.isSuccess()) {
            return new BaseDataResponse(false, response.getErrorMsg());
        }
        Map<Long, List<Long>> data = response.getData();
        // Nothing has been assigned yet, so any target org is acceptable.
        if (CollectionUtils.isEmpty(data)) {
            return new BaseDataResponse(true, "");
        }
        // 过滤出目标组织是否是当前分配组织的上级
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        String viewNumber = ctrlView.getString("number");
        // The superior list is extended in place with the direct children to form the allowed
        // targets.
        List<Long> targetOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, useOrgId);
        // 目标组织也可以是当前使用组织的直接下级
        List<Long> directSubOrgIds = getDirectSubOrg(ctrlView.getLong("id"), useOrgId);
        if (!CollectionUtils.isEmpty(directSubOrgIds)) {
            targetOrgIds.addAll(directSubOrgIds);
        }
        // An empty allowed list does not block the transfer.
        if (!CollectionUtils.isEmpty(targetOrgIds) && !targetOrgIds.contains(targetOrgId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("逐级分配的基础资料已分配，目标组织必须是当前使用组织的上级或直接下级。", "ChangeManageRightValidator_9", "bos-bd-business"));
        }
        return new BaseDataResponse(true, "");
    }

    /**
     * Lists the orgs whose parent is orgId in the given view; the DataSet is closed by
     * try-with-resources even if reading fails.
     */
    private List<Long> getDirectSubOrg(Long viewId, Long orgId) {
        List<Long> directSubOrgIds = new ArrayList<>(10);
        ORM orm = ORM.create();
        QFilter[] qFilters = {new QFilter("view.id", "=", viewId), new QFilter("parent.id", "=", orgId)};
        try (DataSet ds = orm.queryDataSet(ChangeManageRightValidator.class.getName(), BOS_ORG_STRUCTURE, ORG_ID, qFilters)) {
            for (Row row : ds) {
                Long directSubOrg = row.getLong(ORG_ID);
                directSubOrgIds.add(directSubOrg);
            }
        }
        return directSubOrgIds;
    }

    /**
     * 管理权转让校验
     */
    public BaseDataResponse validateBeforeChangeManage(Long useOrgId, String appId, List<Long> dataIds, Long targetOrgId) {
        // Pruning pipeline over a mutable id list. Each stage removes failing ids from dataIds,
        // records messages keyed by data id in the response result, and returns early once no ids
        // remain. The order is individualized data, duplicate numbers, assignment records, then
        // business checks. The success flag set here is overwritten by the caller, which only asks
        // whether ids remain.
        BaseDataResponse response = new BaseDataResponse(true, "");
        // A missing target or empty list returns a success response without any check.
        if (targetOrgId == null || CollectionUtils.isEmpty(dataIds)) {
            return response;
        }

        // The strategy is read from the first remaining id and assumed to hold for every id.
        DynamicObject obj = QueryServiceHelper.queryOne(entity, "ctrlstrategy", new QFilter[]{new QFilter("id", "=", dataIds.get(0))});
        String ctrlStrategy = obj.getString("ctrlstrategy");

        // 使用过滤后的数据
        String fields = String.join(String.valueOf(','), Arrays.asList("id", numberField, masterIdPropName));
        // Re-reads number and master id for the ids that reached this point.
        DynamicObjectCollection dataList = QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "in", dataIds)});
        // 控制策略校验：目标组织中是否存在个性化数据
        if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)) {
            List<Long> masterIds = getMasterIds(entity, dataList);
            // The response from this check replaces the initial one, so its result map becomes the
            // accumulator for later stages.
            response = validateIndividualized(entity, useOrgId, targetOrgId, masterIds, dataIds);
            if (CollectionUtils.isEmpty(dataIds)) {
                return response;
            }
            // Pruning dataList keeps the number lookups built below limited to rows still in play;
            // dataIds was already pruned inside the check.
            if (!response.isSuccess()) {
                // 移除不符合条件的数据
                removeFail(dataList, response);
            }
        }
        // Both directions are needed: numbers for assignment messages and ids for mapping
        // duplicate-number hits back; if two rows share a number, the later row wins in
        // number2dataId.
        Map<Long, String> dataId2Number = new HashMap<>(dataList.size());
        Map<String, Long> number2dataId = new HashMap<>(dataList.size());
        for (DynamicObject data : dataList) {
            String number = data.getString(this.numberField);
            dataId2Number.put(data.getLong("id"), number);
            number2dataId.put(number, data.getLong("id"));
        }
        // 编码校验：目标组织是否存在相同编码的数据
        isExistsDuplicatedNumber(entity, useOrgId, targetOrgId, number2dataId, dataIds, response);
        // All ids failed the number check, so later stages are skipped.
        if (CollectionUtils.isEmpty(dataIds)) {
            return response;
        }
        // 逐级分配的基础资料，需要校验是否存在目标组织及其下级以外的分配记录
        if ("1".equals(ctrlStrategy)) {
            // Throws KDBizException instead of returning if the assignment query fails.
            validateCuAssign(entity, useOrgId, appId, dataIds, targetOrgId, response, dataId2Number);
            if (CollectionUtils.isEmpty(dataIds)) {
                return response;
            }
        }

        // 业务校验
        return businessValidate(useOrgId, targetOrgId, dataIds, response);
    }

    /**
     * Result keys from the individualized check are master ids; they match data ids here because
     * basicsValidate only passes rows whose id equals their master id.
     */
    private void removeFail(List<DynamicObject> dataList, BaseDataResponse response) {
        Map<Long, Map<Long, String>> result = response.getResult();
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // 这里用Set，迭代时判断可以降低时间复杂度
        Set<Long> errorDataIds = result.keySet();
        // Membership is tested against the key set directly, without copying.
        dataList.removeIf(object -> errorDataIds.contains(object.getLong("id")));
    }

    /**
     * Master ids are de-duplicated through a set; the property name comes from the helper rather
     * than the masterIdPropName field.
     */
    private List<Long> getMasterIds(String entityId, List<DynamicObject> dataList) {
        Set<Long> masterIds = new HashSet<>(10);
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        for (DynamicObject data : dataList) {
            masterIds.add(data.getLong(masterIdPropName));
        }
        return new ArrayList<>(masterIds);
    }

    private void isExistsDuplicatedNumber(String entityId, Long useOrgId, Long targetOrgId, Map<String, Long> number2dataId, List<Long> dataIds, BaseDataResponse response) {
        // The entity's extension service decides which ids clash with numbers already in the
        // target org and returns the failing ids.
        ChangeManageRightBusinessService finalBusinessService = BaseDataBusinessServiceUtils.getChangeManageRightService(entityId);
        List<Long> unPassDataIds = finalBusinessService.numberSameValidate(entityId, targetOrgId, dataIds);
        if (CollectionUtils.isEmpty(unPassDataIds)) {
            return;
        }
        // Failing ids are re-read to obtain their numbers for messages and for mapping back
        // through number2dataId.
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, "id," + this.numberField, new QFilter[]{new QFilter("id", "in", unPassDataIds)});
        if (!doc.isEmpty()) {
            Map<Long, Map<Long, String>> result = response.getResult();
            // Creates and attaches the result map when no earlier stage produced one, so errors
            // accumulate across stages.
            if (null == result) {
                result = new HashMap<>(doc.size());
                response.setResult(result);
            }
            Set<Long> treeErrorDataIds = new HashSet<>(doc.size());
            for (DynamicObject data : doc) {
                // 每一个基础资料只会有一个错误信息
                Map<Long, String> errorMsgMap = new HashMap<>(1);
                String errorMsg = String.format(ResManager.loadKDString("%s：在目标组织存在相同编码的数据，不允许转让。", "ChangeManageRightValidator_10", "bos-bd-business"), data.getString(this.numberField));
                errorMsgMap.put(targetOrgId, errorMsg);
                // The id is recovered by number, so it relies on numbers being unique among the
                // checked rows.
                Long dataId = number2dataId.get(data.getString(this.numberField));
                dataIds.remove(dataId);
                treeErrorDataIds.add(dataId);
                result.put(dataId, errorMsgMap);
            }
            // 如果校验的是树形，则需要删除子节点
            if (BaseDataCommonService.isTreeType(entity) && !CollectionUtils.isEmpty(treeErrorDataIds) && !isAllGlobalShare(treeErrorDataIds)) {
                // Removing getAllTreeNodeIds output drops every node under the failing node's
                // root, not just its descendants.
                dataIds.removeAll(getAllTreeNodeIds(treeErrorDataIds, useOrgId));
            }
            // Marked failed only when at least one failing id was found.
            response.setSuccess(false);
            response.setResult(result);
        }
    }

    /**
     * Looks in the target org for records that share a master id with the data but whose id
     * differs from that master id, meaning individualized copies. Each hit fails its master id,
     * which here is the selected data's id. For trees, the hit also removes the master's whole
     * root tree. The response is always new: success with no result when nothing is found,
     * otherwise failure with one message per master id.
     */
    private BaseDataResponse validateIndividualized(String entityId, Long useOrgId, Long targetOrgId, List<Long> masterIds, List<Long> dataIds) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        // 当前数据的 master_id 在目标组织是否存在个性化数据，如果存在不允许转让
        QFilter[] filters = {new QFilter(masterIdPropName, "in", masterIds), new QFilter("createorg", "=", targetOrgId), new QFilter("id", "!=", masterIdPropName, true)};
        DynamicObjectCollection coll = QueryServiceHelper.query(entityId, this.numberField + "," + masterIdPropName, filters);
        if (CollectionUtils.isEmpty(coll)) {
            return response;
        }
        // 直接用master_id作为数据Id
        Map<Long, Map<Long, String>> result = new HashMap<>(coll.size());
        Set<Long> treeErrorDataIds = new HashSet<>(coll.size());
        for (DynamicObject dyn : coll) {
            Long masterId = dyn.getLong(masterIdPropName);
            Map<Long, String> errorMsgMap = new HashMap<>(1);
            String errorMsg = String.format(ResManager.loadKDString("%s：在目标组织存在个性化数据，不允许转让。", "ChangeManageRightValidator_11", "bos-bd-business"), dyn.getString(this.numberField));
            errorMsgMap.put(targetOrgId, errorMsg);
            // One message per master id, keyed to the target org; several copies of the same
            // master leave only the last message.
            result.put(masterId, errorMsgMap);
            // 从dataIds中移除校验未通过的数据
            dataIds.remove(masterId);
            treeErrorDataIds.add(masterId);
        }
        if (BaseDataCommonService.isTreeType(entity) && !CollectionUtils.isEmpty(treeErrorDataIds) && !isAllGlobalShare(treeErrorDataIds)) {
            dataIds.removeAll(getAllTreeNodeIds(treeErrorDataIds, useOrgId));
        }
        response.setResult(result);
        response.setSuccess(false);
        return response;
    }

    /**
     * Fails each data id that still has assignment records outside the target org and its
     * subordinates, because the transfer would affect those users. For example, if item 10 is
     * assigned to orgs {A, B, C} and the subordinate list of the target is {A, B}, then {C}
     * remains and item 10 is removed with a message naming C. Errors are added to the shared
     * response result.
     */
    private void validateCuAssign(String entityId, Long useOrgId, String appId, List<Long> dataIds, Long targetOrgId, BaseDataResponse response, Map<Long, String> dataId2Number) {
        AssignQueryResponse assignResponse = BaseDataServiceHelper.assignQueryByData(dataIds, entityId, useOrgId, appId);
        if (!assignResponse.isSuccess()) {
            throw new KDBizException(assignResponse.getErrorMsg());
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        String viewNumber = ctrlView.getString("number");
        Map<Long, List<Long>> assignData = assignResponse.getData();
        // 目标组织下级
        List<Long> subordinateOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, Collections.singletonList(targetOrgId), true, true);
        Set<Long> assignOrgIds = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(assignData)) {
            for (List<Long> orgIds : assignData.values()) {
                assignOrgIds.addAll(orgIds);
            }
            // Names of every assigned org are fetched in one query for building messages.
            Map<Long, String> orgIdToName = getOrgIdToName(assignOrgIds);
            Set<Map.Entry<Long, List<Long>>> entrySet = assignData.entrySet();
            Map<Long, Map<Long, String>> result = response.getResult();
            if (null == result) {
                result = new HashMap<>(entrySet.size());
                response.setResult(result);
            }
            Set<Long> treeErrorDataIds = new HashSet<>(16);
            for (Map.Entry<Long, List<Long>> entry : entrySet) {
                Long dataId = entry.getKey();
                List<Long> useOrgIds = entry.getValue();
                // 目标组织及其下级的分配记录不影响转让
                useOrgIds.removeAll(subordinateOrgIds);
                // 存在目标组织及其下级以外的分配记录
                if (!CollectionUtils.isEmpty(useOrgIds)) {
                    Map<Long, String> errorMsgMap = new HashMap<>(useOrgIds.size());
                    // 某条具体组织名称等信息仅作为细节参考，展示其中之一便可
                    Long tempUseOrgId = useOrgIds.get(0);
                    String errorMsg = String.format(ResManager.loadKDString("%1$s：在组织“%2$s”存在分配记录，转让后将影响业务使用。", "ChangeManageRightValidator_12", "bos-bd-business"), dataId2Number.get(dataId), orgIdToName.get(tempUseOrgId));
                    errorMsgMap.put(tempUseOrgId, errorMsg);
                    dataIds.remove(dataId);
                    treeErrorDataIds.add(dataId);
                    result.put(dataId, errorMsgMap);
                }
            }
            // 如果校验的是树形，则需要删除子节点
            if (BaseDataCommonService.isTreeType(entity) && !CollectionUtils.isEmpty(treeErrorDataIds) && !isAllGlobalShare(treeErrorDataIds)) {
                // A failing node takes its whole root tree out of the transferable ids.
                dataIds.removeAll(getAllTreeNodeIds(treeErrorDataIds, useOrgId));
            }
            // The result may already contain errors from earlier stages, in which case success is
            // set false here as well.
            if (!CollectionUtils.isEmpty(result)) {
                response.setSuccess(false);
            }
        }
    }

    /**
     * Orgs with no record are simply absent from the map, so their name in a message comes out as
     * null.
     */
    private Map<Long, String> getOrgIdToName(Set<Long> assignOrgIds) {
        Map<Long, String> orgIdToName = new HashMap<>(assignOrgIds.size());
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "in", assignOrgIds));
        DynamicObjectCollection doc = QueryServiceHelper.query(ORG_ENTITY, "id,number,name", qFilters.toArray(new QFilter[0]));
        doc.forEach(obj -> orgIdToName.put(obj.getLong("id"), obj.getString("name")));
        return orgIdToName;
    }

    /**
     * Runs the entity's control plugin, when one exists, and the change-manage-right extension
     * service on the remaining ids. Both are always called, but only one result map is applied:
     * the plugin's if it reports any failures, otherwise the service's. When neither reports
     * failures, success is set true, and errors recorded by earlier stages remain in the result
     * map.
     */
    private BaseDataResponse businessValidate(Long useOrgId, Long targetOrgId, List<Long> dataIds, BaseDataResponse response) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        List<Long> checkIds = new ArrayList<>(8);
        checkIds.addAll(dataIds);
        List<QFilter> qFilters = new ArrayList<>(1);
        qFilters.add(new QFilter("id", "=", targetOrgId));
        // The target org is reloaded because the plugin check takes the organization object, not
        // its id.
        DynamicObject targetOrg = BusinessDataServiceHelper.loadSingle(ORG_ENTITY, "id,number,name", qFilters.toArray(new QFilter[0]));
        // With no plugin registered, an empty map makes the extension service result decide.
        Map<Long, String> bizCheckResultMap = (null != baseDataCtrlPlugin ? baseDataCtrlPlugin.orgPermChangeCheck(checkIds, targetOrg) : Collections.emptyMap());
        ChangeManageRightBusinessService businessService = BaseDataBusinessServiceUtils.getChangeManageRightService(entity);
        Map<Long, String> businessCheckResultMap = businessService.validateBeforeChange(entity, targetOrgId, dataIds);
        // 优先返回业务方校验结果
        if (!CollectionUtils.isEmpty(bizCheckResultMap)) {
            removeDataInvalid(useOrgId, targetOrgId, dataIds, bizCheckResultMap, response);
        } else {
            // 接着返回平台方自己的校验结果
            if (!CollectionUtils.isEmpty(businessCheckResultMap)) {
                removeDataInvalid(useOrgId, targetOrgId, dataIds, businessCheckResultMap, response);
            } else {
                // 最终校验情况
                response.setSuccess(true);
                return response;
            }
        }
        return response;
    }

    private void removeDataInvalid(Long useOrgId, Long targetOrgId, List<Long> dataIds, Map<Long, String> bizCheckResultMap, BaseDataResponse response) {
        // Reuses the accumulated result map when one exists, so earlier stage errors stay
        // alongside these.
        Map<Long, Map<Long, String>> result = (null != response.getResult() ? response.getResult() : new HashMap<>(bizCheckResultMap.size()));
        Set<Map.Entry<Long, String>> entrySet = bizCheckResultMap.entrySet();
        for (Map.Entry<Long, String> entry : entrySet) {
            Long dataId = entry.getKey();
            String errorMsg = entry.getValue();
            Map<Long, String> errorMap = new HashMap<>(1);
            errorMap.put(targetOrgId, errorMsg);
            // Each failing id gets one message keyed to the target org, replacing any earlier
            // message for that id.
            result.put(dataId, errorMap);
        }
        // 校验未通过的基础资料数据剔除
        dataIds.removeAll(bizCheckResultMap.keySet());
        // 如果是树形结构，还需要把校验未通过的基础资料的下级也剔除
        if (BaseDataCommonService.isTreeType(entity) && !CollectionUtils.isEmpty(bizCheckResultMap.keySet()) && !isAllGlobalShare(bizCheckResultMap.keySet())) {
            // For tree data, the failing nodes' whole root trees are dropped as well, unless every
            // failing node is global share.
            dataIds.removeAll(getAllTreeNodeIds(bizCheckResultMap.keySet(), useOrgId));
        }
        // Success is set false whenever this method runs, because it is only called with a
        // non-empty failure map.
        response.setSuccess(false);
        response.setResult(result);
    }

}
