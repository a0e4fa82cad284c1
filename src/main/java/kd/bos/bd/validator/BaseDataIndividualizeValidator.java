/*
 * Runs the checks that must pass before one organisation (the use org) may individualize a set of
 * base data records, stopping at the first check that fails and reporting why in a
 * BaseDataResponse. validateIndividualize first checks parameters, entity type, permission and the
 * org's place in the control view without reading the records. It then loads the records once and
 * passes that collection to the strategy, already-individualized, right-to-use, duplicate-number
 * and tree checks in turn. The protected methods return messages or booleans so a subclass can
 * change a single rule without changing the order.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.ext.IndividualizeBusinessService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 基础资料个性化前置校验Validator
 */
public class BaseDataIndividualizeValidator {
    /**
     * 多语言资源所属的系统类型
     */
    static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * Entity type that every query and service call uses; if it is null, paramIsNotNull rejects
     * the request before any query runs.
     */
    protected final String entityId;
    /**
     * Property that links a record to its master; it is selected in the main query and used to
     * find copies that the use org has already created.
     */
    protected final String masterIdPropName;
    /**
     * 编码属性名
     */
    protected String numberField = "number";

    /**
     * Permission item passed to checkPermission in hasOpPerm.
     */
    private static final String PERM_ID_INDIVIDUALIZE = "0DYOW+U/0B9B";
    private static final String FILED_VIEW_ID = "view.id";
    private static final String FILED_ORG_ID = "org.id";

    public BaseDataIndividualizeValidator(String entityId, String masterIdPropName) {
        this.entityId = entityId;
        this.masterIdPropName = masterIdPropName;
        // For entities where isOtherMasterIdType is true, numbers are read through the master, so
        // every message built from numberField shows the master's number.
        if (StringUtils.isNotEmpty(entityId) && BaseDataCommonService.isOtherMasterIdType(entityId)) {
            this.numberField = "masterid.number";
        }
    }

    /**
     * 个性化前校验接口-具体校验
     *
     * @param useOrgId 使用组织ID
     * @param appId    应用ID
     * @param dataIds  基础资料ID
     * @return
     */
    public BaseDataResponse validateIndividualize(Long useOrgId, String appId,
                                                  Set<Long> dataIds) {
        // Cheap checks run first, so a request with missing parameters or no permission never
        // reaches the record queries.
        BaseDataResponse response = individualizePreValidate(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        String selectProperties;
        // Tree entities also select isLeaf and longNumber, because treeTypeValidate reads isleaf
        // from these same rows.
        if (BaseDataCommonService.isTreeType(entityId)) {
            selectProperties = "id,createorg.id,ctrlStrategy,isLeaf,longNumber," + masterIdPropName + "," + numberField;
        } else {
            selectProperties = "id,createorg.id,ctrlStrategy," + masterIdPropName + "," + numberField;
        }
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        // This single result is shared by the strategy, individualized, right-to-use and tree
        // checks, so each of them sees the same snapshot.
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectProperties, filters);
        //数据控制策略是否一致且为"1"(逐级分配)或"2"(自由分配) & 单据创建组织<>使用组织
        strategyAndCreateOrgValidate(doc, useOrgId, response,dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        //该单据是否已经个性化过了
        isBaseDataIndividualized(useOrgId, doc, response, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        //当前使用组织是否有使用该基础资料的权限
        isHasRightToUseBaseData(useOrgId, dataIds, doc, response);
        if (!response.isSuccess()) {
            return response;
        }
        //使用组织下是否有重复的编码
        response = isExistsDuplicatedNumber(useOrgId, dataIds, doc);
        if (!response.isSuccess()) {
            return response;
        }
        //树形的时候：是否是末级，是否有下级
        treeTypeValidate(doc, dataIds, response, useOrgId);
        return response;
    }

    /**
     * 控制策略和所属组织校验：所有数据的控制策略一致 ，也为逐级/自由分配 & 单据创建组织<>使用组织
     *
     * @param doc
     * @param useOrgId
     * @param response
     * @param dataIds
     */
    protected void strategyAndCreateOrgValidate(DynamicObjectCollection doc, Long useOrgId, BaseDataResponse response, Set<Long> dataIds) {
        // Fewer rows than ids means some ids matched nothing. For example, ids {1,2,3} with only
        // two rows returned fails with "data does not exist".
        if (doc.isEmpty() || doc.size() != dataIds.size()) {
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("数据不存在。", "BaseDataIndividualizeValidator_4", SYSTEM_TYPE));
            return;
        }
        StringBuilder errorMsg = new StringBuilder();
        // 检查数据控制策略是否相同
        String firstCtrlStrategy = doc.get(0).getString("ctrlstrategy");
        for (DynamicObject obj : doc) {
            if (!firstCtrlStrategy.equals(obj.getString("ctrlstrategy"))) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("所有数据的“控制策略”相同才能个性化。", "BaseDataIndividualizeValidator_5", SYSTEM_TYPE));
                return;
            }
            String number = obj.getString(numberField);
            Long createOrgId = obj.getLong("createorg.id");
            // A row created by the use org gets its own message and skips the strategy test, so
            // each row adds at most one line.
            if (useOrgId.equals(createOrgId)) {
                errorMsg.append(String.format(ResManager.loadKDString("%1$s：组织不允许个性化自己创建的数据。\n", "BaseDataIndividualizeValidator_10", SYSTEM_TYPE), number));
                continue;
            }
            String ctrlStrategy = obj.getString("ctrlstrategy");
            if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy)) {
                errorMsg.append(String.format(ResManager.loadKDString("%1$s：控制策略是逐级分配、自由分配才能个性化。\n", "BaseDataIndividualizeValidator_8", SYSTEM_TYPE), number));
            }
        }
        // The response is only marked failed when at least one row added a message.
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setErrorMsg(errorMsg.toString());
            response.setSuccess(false);
        }
    }

    /**
     * 个性化前置校验：预校验
     *
     * @param useOrgId 使用组织ID
     * @param appId    应用ID
     * @param dataIds  基础资料ID
     * @return
     */
    private BaseDataResponse individualizePreValidate(final Long useOrgId, String appId, Set<Long> dataIds) {
        // When no appId is given, it is taken from the entity metadata. If the metadata is missing
        // this yields null, which paramIsNotNull then rejects.
        appId = null != appId ? appId : getAppId(entityId);
        BaseDataResponse response = paramIsNotNull(useOrgId, appId, dataIds);
        if (!response.isSuccess()) {
            return response;
        }

        // Only an explicit FALSE rejects the request here; a null result lets validation continue.
        if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId))) {
            return new BaseDataResponse(false, ResManager.loadKDString("只有受控基础资料才支持个性化。", "BaseDataIndividualizeValidator_1", SYSTEM_TYPE));
        }
        if (Boolean.TRUE.equals(BaseDataServiceHelper.isNoneCustomEntity(entityId))) {
            return new BaseDataResponse(false, ResManager.loadKDString("该资料类型不能个性化。", "BaseDataIndividualizeValidator_2", SYSTEM_TYPE));
        }

        if (!hasOpPerm(useOrgId, appId)) {
            // The form caption names the entity in the permission message.
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            return new BaseDataResponse(false, String.format(ResManager.loadKDString("您没有“%s”的“个性化”操作的功能权限。", "BaseDataIndividualizeValidator_0", SYSTEM_TYPE), caption));
        }

        if (!isOrgInCtrlView(useOrgId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("该使用组织不是视图上的管控单元。", "BaseDataIndividualizeValidator_3", SYSTEM_TYPE));
        }
        return response;
    }

    /**
     * 判断当前操作人，对指定基础资料是否有“个性化”操作的功能权限。
     *
     * @param useOrgId 使用组织ID。
     * @param appId    应用ID
     * @return
     */
    protected boolean hasOpPerm(final Long useOrgId, final String appId) {
        final Long userId = (Long) RequestContext.get().getCurrUserId();
        final int permRes = PermissionServiceHelper.checkPermission(userId, useOrgId, appId, entityId, PERM_ID_INDIVIDUALIZE);
        // Only a result of exactly 1 counts as granted; any other value denies.
        return 1 == permRes;
    }

    /**
     * 通过entitId获取appId
     *
     * @param entityId 基础资料标识
     * @return 应用标识
     */
    private String getAppId(String entityId) {
        // Returns null for a null entityId or an entity with no cached metadata.
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * The per-entity IndividualizeBusinessService decides which ids clash. The result maps each
     * failing id to a map of useOrgId → message. For example, errorDataIds [5], where row 5 has
     * number "A01", gives {5: {useOrgId: "A01：…"}}.
     */
    private BaseDataResponse isExistsDuplicatedNumber(Long useOrgId, Set<Long> dataIds, DynamicObjectCollection dataCol) {
        IndividualizeBusinessService service = BaseDataBusinessServiceUtils.getIndividualizeBusinessService(entityId);
        List<Long> errorDataIds = service.numberSameValidate(entityId, useOrgId, new ArrayList<>(dataIds));
        BaseDataResponse response = new BaseDataResponse(CollectionUtils.isEmpty(errorDataIds), null);
        if (!CollectionUtils.isEmpty(errorDataIds)) {
            // Makes the same choice as the constructor made for the numberField field.
            final String numberField = BaseDataCommonService.isOtherMasterIdType(entityId) ? "masterid.number" : "number";
            // Numbers come from the rows loaded in validateIndividualize, which the strategy check
            // has already matched one-to-one with dataIds.
            Map<Long, String> id2NumberMap = dataCol.stream().collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString(numberField)));
            Map<Long, Map<Long, String>> resultMap = new HashMap<>(errorDataIds.size());
            StringBuilder sbd = new StringBuilder();
            for (Long errorDataId : errorDataIds) {
                Map<Long, String> errorMsgMap = new HashMap<>(10);
                String errorMsg = String.format(ResManager.loadKDString("%1$s：存在相同编码的数据，不允许个性化。", "BaseDataIndividualizeValidator_12", SYSTEM_TYPE), id2NumberMap.get(errorDataId));
                sbd.append(errorMsg).append("\r\n");
                errorMsgMap.put(useOrgId, errorMsg);
                resultMap.put(errorDataId, errorMsgMap);
            }
            response.setSuccess(false);
            response.setResult(resultMap);
            response.setErrorMsg(sbd.toString());
        }
        return response;
    }

    private BaseDataResponse paramIsNotNull(Long useOrgId, String appId, Set<Long> dataIds) {
        // Starts as a failure. The first missing value, checked in the order entityId, useOrgId,
        // appId, dataIds, sets the message, and only a fully populated request becomes successful.
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (null == entityId) {
            response.setErrorMsg("entityId is empty");
        } else if (null == useOrgId) {
            response.setErrorMsg("useOrgId is empty");
        } else if (null == appId) {
            response.setErrorMsg("appId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else {
            response.setSuccess(true);
        }
        return response;
    }

    private void treeTypeValidate(DynamicObjectCollection doc, Set<Long> dataIds, BaseDataResponse response, Long useOrgId) {
        // Non-tree entities skip this check and keep whatever the response already holds.
        if (!BaseDataCommonService.isTreeType(entityId)) {
            return;
        }
        StringBuilder errorMsg = treeTypeValidate(doc, dataIds, useOrgId);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
        }
    }

    protected StringBuilder treeTypeValidate(DynamicObjectCollection doc, Set<Long> dataIds, Long useOrgId) {
        StringBuilder errorMsg = new StringBuilder();
        // When isAssignUnDetail is true, the tree service returns the requested nodes that are not
        // last-level within the use org's visible range. Otherwise each loaded row is checked
        // through its own isleaf flag.
        if (TreeBaseDataCommonService.isAssignUnDetail(entityId)) {

            TreeBaseDataCommonService service = new TreeBaseDataCommonService(entityId);
            Collection<DynamicObject> unLastVisibleNodes = service.getUnLastVisibleNodeByIds(useOrgId, dataIds, numberField);
            if (!unLastVisibleNodes.isEmpty()) {
                List<String> messages = new ArrayList<>(unLastVisibleNodes.size());
                String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能个性化。", "BaseDataIndividualizeValidator_11", SYSTEM_TYPE);
                unLastVisibleNodes.forEach(e -> messages.add(String.format(msg, e.getString(numberField))));
                errorMsg.append(String.join("\r\n", messages));
            }
            return errorMsg;
        }
        for (DynamicObject obj : doc) {
            Boolean isLeaf = obj.getBoolean("isleaf");
            String number = obj.getString(numberField);
            // Only an explicit false fails a row, so a null isleaf passes.
            if (Boolean.FALSE.equals(isLeaf)) {
                errorMsg.append(String.format(ResManager.loadKDString("%1$s：存在下级资料，不允许个性化。", "BaseDataIndividualizeValidator_6", SYSTEM_TYPE), number));
            }
        }
        return errorMsg;
    }

    private void isHasRightToUseBaseData(Long useOrgId, Set<Long> dataIds, DynamicObjectCollection docArr, BaseDataResponse response) {
        // Maps ids to numbers from the rows already loaded, so the messages show numbers without
        // another query.
        Map<Long, String> idToNumberMap = new HashMap<>(dataIds.size());

        for (DynamicObject obj : docArr) {
            Long dataId = obj.getLong("id");
            String number = obj.getString(numberField);
            idToNumberMap.put(dataId, number);
        }
        //当前使用组织是否有使用该基础资料的权限
        String selectProperties = "id,number,createOrg.id";
        QFilter qFilter = new QFilter("id", "in", dataIds);
        // queryBaseData limited to useOrgId returns only records that org may use. For example,
        // dataIds {1,2} with result {1} produces a message for 2 only.
        DynamicObjectCollection doc = BaseDataServiceHelper.queryBaseData(entityId, useOrgId, qFilter, selectProperties);
        Set<Long> useDataIds = new HashSet<>(dataIds.size());
        doc.forEach(v -> useDataIds.add(v.getLong("id")));
        StringBuilder errorMsg = isHasRightToUseBaseData(dataIds, idToNumberMap, useDataIds);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setErrorMsg(errorMsg.toString());
            response.setSuccess(false);
        }
    }

    protected StringBuilder isHasRightToUseBaseData(Set<Long> dataIds, Map<Long, String> idToNumberMap, Set<Long> useDataIds) {
        StringBuilder errorMsg = new StringBuilder();
        for (Long dataId : dataIds) {
            if (!useDataIds.contains(dataId)) {
                String number = idToNumberMap.get(dataId);
                errorMsg.append(String.format(ResManager.loadKDString("%1$s：当前组织无权使用该基础资料，请先分配。\n", "BaseDataIndividualizeValidator_7", SYSTEM_TYPE), number));
            }
        }
        return errorMsg;
    }

    private void isBaseDataIndividualized(Long useOrgId, DynamicObjectCollection doc,
                                          BaseDataResponse response, Set<Long> dataIds) {
        //判断该单据是否已经个性化了
        Map<Long, Long> mstId2IdMap = new HashMap<>(dataIds.size());
        // Maps master id → record id. The map's key set then drives the search for existing
        // copies.
        doc.forEach(obj -> mstId2IdMap.put(obj.getLong(masterIdPropName), obj.getLong("id")));
        String selectProperties = "id,createorg.id," + masterIdPropName + "," + numberField;
        // Finds every record that shares one of these master ids and was created by the use org.
        QFilter[] filters = {new QFilter(masterIdPropName, "in", mstId2IdMap.keySet()), new QFilter("createorg.id", "=", useOrgId)};
        DynamicObjectCollection masterObjects = QueryServiceHelper.query(entityId, selectProperties, filters);
        StringBuilder errorMsg = alreadyIndividualized(useOrgId, dataIds, mstId2IdMap, masterObjects);
        if (StringUtils.isNotEmpty(errorMsg.toString())) {
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
        }
    }

    protected StringBuilder alreadyIndividualized(Long useOrgId, Set<Long> dataIds, Map<Long, Long> mstId2IdMap, DynamicObjectCollection masterObjects) {
        //判断是否已个性化
        StringBuilder errorMsg = new StringBuilder();
        for (DynamicObject masterObj : masterObjects) {
            long masterId = masterObj.getLong(masterIdPropName);
            //剔除掉id等于masterId的主数据本身
            Long dataId = masterObj.getLong("id");
            // A row whose id equals its master id is the master record itself, not a copy. The
            // created-by test repeats the query filter so an overriding caller passing other rows
            // is still checked. Example: master 100 with a copy 200 created by the use org reports
            // 200's number.
            if (!dataId.equals(masterId) && useOrgId.equals(masterObj.getLong("createorg.id"))) {
                String number = masterObj.getString(numberField);
                String msg = String.format(ResManager.loadKDString("%1$s：已个性化的数据不允许再个性化。\n", "BaseDataIndividualizeValidator_9", SYSTEM_TYPE), number);
                errorMsg.append(msg);
            }

        }
        return errorMsg;
    }


    private boolean isOrgInCtrlView(Long useOrgId) {
        //判断使用组织是否是视图管控单元
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // An entity without a control view can never pass this check.
        if (null == ctrlView) {
            return false;
        }
        QFilter[] filters = {new QFilter(FILED_VIEW_ID, "=", ctrlView.getPkValue()), new QFilter(FILED_ORG_ID, "=", useOrgId),
                new QFilter("isctrlunit", "=", Boolean.TRUE)};
        // Passes only if the org structure contains an entry for this view and org that is flagged
        // as a control unit.
        return null != BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id", filters);
    }
}
