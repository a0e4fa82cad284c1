/*
 * Checks whether a set of base data records may be handed from one assigning organization to a set
 * of target organizations, and returns a BaseDataResponse that carries either success or the first
 * failure message. assignValidate runs three stages in order: parameter, permission, control-type
 * and org-view checks; then per-record checks in batches; then a management-range check. The
 * control strategy read from the first record is stored in the strategy field during the record
 * stage, and the management-range stage relies on it. Each check stops at the first failure, so a
 * response only ever holds one message.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 基础资料分配校验，校验失败返回false和提示信息。
 */
public class BaseDataAssignValidator {

    /**
     * Resource project name passed to every ResManager.loadKDString call, so all localized
     * messages here come from the same resource set.
     */
    static final String SYSTEM_TYPE = "bos-bd-business";
    final String entityId;
    final Long assignOrgId;
    private final String appId;
    final Set<Long> dataIds;
    final Set<Long> orgIds;
    private static final String CTLSTRATEGY = "ctrlStrategy";
    private static final String ORG_ENTITY = "bos_org";
    final String masterIdProName;
    private String numberField = "number";
    boolean isIgnoreStatus;
    /**
     * 单据状态字段名
     */
    String billStatusKey;
    /**
     * Control strategy of the first queried record, set once in batchForeachValidate and kept for
     * all later batches and for the management-range check.
     */
    private String strategy = null;

    /**
     * Property path of the creating organization's id, read per record to check the "2" strategy
     * rule.
     */
    static final String CREATEORGID = "createOrg.id";

    /**
     * @param entityId 单据类型标识
     * @param assignOrgId 分配组织ID
     * @param appId appId，没有传会自动通过单据标识查询
     * @param dataIds 单据ID集合
     * @param orgIds 分配组织ID集合
     */
    public BaseDataAssignValidator(String entityId, Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        // The fields are final and filled once, so one instance validates exactly one request.
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
        // A null appId falls back to the app of the entity metadata, which can still be null for
        // an unknown entity; paramIsNotNull then rejects it.
        this.appId = null != appId ? appId : getAppId(entityId);
        this.dataIds = dataIds;
        this.orgIds = orgIds;
        masterIdProName = BaseDataServiceHelper.getMasterIdPropName(entityId);
        if (StringUtils.isNotBlank(entityId)) {
            BillEntityType dt = (BillEntityType)EntityMetadataCache.getDataEntityType(entityId);
            String billStatusKey = dt.getBillStatus();
            // The status field is ignored when the entity has none or when its property is not
            // stored in the database; in either case it is left out of the select list.
            isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            this.billStatusKey = dt.getBillStatus();
            if (BaseDataCommonService.isOtherMasterIdType(entityId)) {
                // For this kind of entity the number is read through the master record, so every
                // later read of numberField follows that path.
                numberField = "masterid.number";
            }
        }
    }

    /**
     * 基础资料分配校验，校验失败返回false和提示信息
     * <pre>{@code
     *   BaseDataResponse response = new BaseDataAssignValidator(entityID, assignOrgId, appID, dataIds,orgIds).assignValidate();
     *   if (!response.isSuccess()){
     *       throw new Exception(response.getErrorMsg());
     *   }
     * }</pre>
     */
    public BaseDataResponse assignValidate() {
        // The order matters: the record stage fills strategy, which isAssignedOrgBelowAssignOrg
        // reads afterwards, so calling the last stage alone would always skip it.
        BaseDataResponse response = basicVerification();
        if (!response.isSuccess()) {
            return response;
        }
        // 业务数据校验
        response = businessDataVerification();
        if (!response.isSuccess()) {
            return response;
        }
        //校验分配组织在不在管理范围内
        isAssignedOrgBelowAssignOrg(strategy, response);
        return response;
    }

    /**
     * 基础校验
     *
     * @return 校验结果
     */
    private BaseDataResponse basicVerification() {
        // Parameters are checked first so the later steps never see a null entityId, assignOrgId,
        // appId or an empty id set.
        BaseDataResponse response = paramIsNotNull();
        if (!response.isSuccess()) {
            return response;
        }
        assignPermValidate(response);
        if (!response.isSuccess()) {
            return response;
        }
        isCtrlType(response);
        if (!response.isSuccess()) {
            return response;
        }
        // 分配组织合法性校验
        response = validateOrgOfAssigned();
        if (!response.isSuccess()) {
            return response;
        }
        return response;
    }

    /**
     * 数据合法性校验
     *
     * @return 校验结果
     */
    private BaseDataResponse businessDataVerification() {
        BaseDataResponse response = new BaseDataResponse(true, "");
        String selectProperties = businessTreeTypeValidate(response);
        if (!response.isSuccess()) {
            return response;
        }
        // Ids are queried in chunks of at most 50,000. For example, 120,000 ids give batches of
        // 50,000, 50,000 and 20,000, and the first failing batch ends the loop.
        int batchSize = 50000;
        if (dataIds.size() <= batchSize) {
            return batchVerification(selectProperties, dataIds);
        }
        List<Long> ids = new ArrayList<>(batchSize);
        for (Long dataId : dataIds) {
            ids.add(dataId);
            if (ids.size() >= batchSize) {
                response = batchVerification(selectProperties, ids);
                ids.clear();
                if (!response.isSuccess()) {
                    return response;
                }
            }
        }
        // When the count is an exact multiple of the batch size, no ids are left over, and the
        // response of the last full batch is returned.
        return ids.isEmpty() ? response : batchVerification(selectProperties, ids);
    }

    private BaseDataResponse batchVerification(String selectProperties, Collection<Long> dataIds) {
        BaseDataResponse response = new BaseDataResponse(true, "");
        DynamicObjectCollection doc = dataExistValidate(selectProperties, response, dataIds);
        if (!response.isSuccess()) {
            return response;
        }
        batchForeachValidate(doc, response);
        if (!response.isSuccess()) {
            return response;
        }
        // 树形基础资料校验
        if (BaseDataCommonService.isTreeType(entityId)) {
            // For tree entities, the tree validator's result replaces the response, so its message
            // is the one the caller sees for this batch.
            TreeBaseDataAssignPreValidator treeValidator = new TreeBaseDataAssignPreValidator(entityId, assignOrgId);
            return treeValidator.treeValidate(new ArrayList<>(dataIds));
        }
        return response;
    }

    /**
     * 校验分配组织是否在当前视图中
     *
     * @return 校验结果
     */
    private BaseDataResponse validateOrgOfAssigned() {
        BaseDataResponse response = new BaseDataResponse(true, "");
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
        Long orgIdViewId = (Long)orgView.getPkValue();
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select forgid,fviewid,fisctrlunit,fparentid from t_org_structure where ");
        sbd.append("fViewId = ").append(orgIdViewId.toString()).append(" and ");
        // The target org ids go into an IN clause, and only rows in the entity's control view are
        // read.
        sbd.appendIn("fOrgId", orgIds.toArray());
        Map<Long, String> orgCtrlUnitSet = new HashMap<>(orgIds.size());
        DB.query(DBRoute.base, sbd, rs -> {
            Map<Long, List<Long>> map = new HashMap<>(orgIds.size());
            while (rs.next()) {
                Long orgId = rs.getLong("forgid");
                String isCtrlUnit = rs.getString("fisctrlunit");
                // The map holds each org found in the view together with its control-unit flag, so
                // a missing key means the org is not in that view.
                orgCtrlUnitSet.put(orgId, isCtrlUnit);
            }
            rs.close();
            return map;
        });
        List<Long> orgIsNotExist = new ArrayList<>(16);
        List<Long> orgIsNotCtrlUnit = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Each target org falls into at most one bucket. With orgIds {10, 20}, where 10 is in
            // the view with flag "1" and 20 is absent, 20 goes to orgIsNotExist and 10 passes.
            if (null == orgCtrlUnitSet.get(orgId)) {
                orgIsNotExist.add(orgId);
            } else if (!"1".equals(orgCtrlUnitSet.get(orgId))) {
                orgIsNotCtrlUnit.add(orgId);
            }
        }
        // Orgs missing from the view are reported first, and the control-unit error appears only
        // when every org exists. The id list keeps a trailing comma before the closing text.
        if (CollectionUtils.isNotEmpty(orgIsNotExist)) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("组织：", "BaseDataAssignValidator_4", SYSTEM_TYPE));
            orgIsNotExist.forEach(orgItemId -> errorMsg.append(orgItemId).append(','));
            errorMsg.append(ResManager.loadKDString("不在视图中。", "BaseDataAssignValidator_5", SYSTEM_TYPE));
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
            return response;
        }
        if (CollectionUtils.isNotEmpty(orgIsNotCtrlUnit)) {
            StringBuilder errorMsg = new StringBuilder();
            errorMsg.append(ResManager.loadKDString("组织：", "BaseDataAssignValidator_4", SYSTEM_TYPE));
            orgIsNotCtrlUnit.forEach(orgItemId -> errorMsg.append(orgItemId).append(','));
            errorMsg.append(ResManager.loadKDString("不是管控单元，不能分配。", "BaseDataAssignValidator_6", SYSTEM_TYPE));
            response.setSuccess(false);
            response.setErrorMsg(errorMsg.toString());
        }
        return response;
    }

    /**
     * 数据存在性校验
     *
     * @param selectProperties select查询字段
     * @param response 返回结果
     * @param dataIds 数据ID集合
     * @return 查询结果
     */
    DynamicObjectCollection dataExistValidate(String selectProperties, BaseDataResponse response, Collection<Long> dataIds) {
        // The second filter limits results to records the assigning org may use, so records
        // outside that scope are counted the same as records that do not exist.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", dataIds), BaseDataServiceHelper.getBaseDataFilter(entityId, assignOrgId)};
        DynamicObjectCollection doc = QueryServiceHelper.query(entityId, selectProperties, filters);
        // Any id that the filters drop makes the sizes differ. For example, 3 ids that return 2
        // rows fail the whole batch with a single generic message.
        if (null == doc || doc.isEmpty() || doc.size() != dataIds.size()) {
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("数据不存在，或者分配组织没有数据的使用权限。", "BaseDataAssignValidator_14", SYSTEM_TYPE));
        }
        return doc;
    }

    /**
     * 参数字段非空校验
     *
     * @return 校验结果
     */
    private BaseDataResponse paramIsNotNull() {
        // The response starts as failed, and only the final branch sets success; the first missing
        // parameter in the listed order names the error.
        BaseDataResponse response = new BaseDataResponse(false, "");
        if (null == entityId) {
            response.setErrorMsg("entityId is empty");
        } else if (null == assignOrgId) {
            response.setErrorMsg("assignOrgId is empty");
        } else if (null == appId) {
            response.setErrorMsg("appId is empty");
        } else if (CollectionUtils.isEmpty(dataIds)) {
            response.setErrorMsg("dataIds is empty");
        } else if (CollectionUtils.isEmpty(orgIds)) {
            response.setErrorMsg("orgIds is empty");
        } else {
            response.setSuccess(true);
            return response;
        }
        return response;
    }

    /**
     * 从缓存中读取应用ID
     *
     * @param entityId 实体标识
     * @return 应用ID
     */
    private String getAppId(String entityId) {
        if (null != entityId) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            return null != mainEntityType ? mainEntityType.getAppId() : null;
        }
        return null;
    }

    /**
     * 校验分配组织是否在管理范围内
     *
     * @param ctrlStrategy 控制策略
     * @param response 返回结果
     */
    private void isAssignedOrgBelowAssignOrg(String ctrlStrategy, BaseDataResponse response) {
        // The range check runs only when the stored strategy is "1"; for "2", or when it is null,
        // the response is left unchanged.
        if (!"1".equals(ctrlStrategy)) {
            return;
        }
        DynamicObject orgView = BaseDataServiceHelper.getCtrlview(entityId);
        Long orgIdViewId = (Long)orgView.getPkValue();
        // 分配组织的下级组织
        Set<Long> subOrgIds =
            new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs(orgIdViewId, Collections.singletonList(assignOrgId), true, true));
        Set<Long> orgParam = new HashSet<>(orgIds);
        // The assigning org is checked along with the targets, so it must also appear in the
        // subordinate set returned for its own id, or it is reported too.
        orgParam.add(assignOrgId);
        // 参数里所有分配组织
        QFilter[] orgFilters = new QFilter[] {new QFilter("id", "in", orgParam.toArray())};
        DynamicObjectCollection orgCol = QueryServiceHelper.query(ORG_ENTITY, "id,name,number", orgFilters);
        Map<Long, DynamicObject> orgMap = orgCol.stream().collect(Collectors.toMap(org -> org.getLong("id"), org -> org));
        // What is left after removing the subordinate ids are the orgs outside the assigning org's
        // range; only the first one is named in the message.
        orgParam.removeAll(subOrgIds);
        if (!orgParam.isEmpty()) {
            // 存在不是分配组织下级的组织
            String orgNumber = Optional.ofNullable(orgMap.get(orgParam.iterator().next())).orElseGet(() -> BusinessDataServiceHelper
                .newDynamicObject(ORG_ENTITY)).getString("number");
            response.setSuccess(false);
            response.setErrorMsg(String.format(ResManager.loadKDString("%s：当前组织不是分配组织的下级，不允许分配。", "BaseDataAssignValidator_3", SYSTEM_TYPE), orgNumber));
        }
        return;
    }

    /**
     * for循环遍历校验项目
     *
     * @param doc 查询结果
     * @param response 返回结果
     */
    void batchForeachValidate(DynamicObjectCollection doc, BaseDataResponse response) {
        // dataExistValidate has already failed on an empty result, so doc.get(0) always has a row
        // here. Because strategy is only set once, records in later batches are compared with the
        // first batch's strategy.
        if (null == strategy) {
            strategy = doc.get(0).getString(CTLSTRATEGY);
        }
        for (DynamicObject obj : doc) {
            Long id = obj.getLong("id");
            // A primitive long is used so that a master id of 0 can be tested directly.
            long masterId = obj.getLong(masterIdProName);
            String ctrlStrategy = obj.getString(CTLSTRATEGY);
            String number = obj.getString(numberField);
            Long createOrgId = obj.getLong(CREATEORGID);
            // masterId为0场景
            if (masterId == 0) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("存在masterId为0的异常数据，请联系管理员修复数据。", "BaseDataAssignValidator_7", SYSTEM_TYPE));
                return;
            }
            // 校验控制策略是否为分配
            if (!("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy))) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("“控制策略”为“分配”类型的数据才能分配。", "BaseDataAssignValidator_8", SYSTEM_TYPE));
                return;
            }
            // 校验控制策略是否一致
            if (!strategy.equals(ctrlStrategy)) {
                response.setSuccess(false);
                response.setErrorMsg(ResManager.loadKDString("“控制策略”相同的数据才能批量分配。", "BaseDataAssignValidator_10", SYSTEM_TYPE));
                return;
            }
            // Under strategy "2", only the creating org may assign, so createOrgId must equal
            // assignOrgId.
            if ("2".equals(ctrlStrategy) && !assignOrgId.equals(createOrgId)) {
                response.setSuccess(false);
                response.setErrorMsg(String.format(ResManager.loadKDString("当前组织不是数据(%s)的创建组织，不能分配。", "BaseDataAssignValidator_11", SYSTEM_TYPE), number));
                return;
            }
            // A "2" record whose id differs from its master id is rejected; the message calls such
            // data personalized "free assignment" data.
            if (!id.equals(masterId) && "2".equals(ctrlStrategy)) {
                response.setSuccess(false);
                response.setErrorMsg(String.format(ResManager.loadKDString("%s：个性化的“自由分配”类型数据不能分配。", "BaseDataAssignValidator_12", SYSTEM_TYPE), number));
                return;
            }
            // This condition does not depend on the row, so it fails on the first record and names
            // that record's number.
            if (orgIds.size() == 1 && assignOrgId.equals(orgIds.toArray()[0])) {
                response.setSuccess(false);
                response.setErrorMsg(String.format(ResManager.loadKDString("%s：分配组织不能将数据分配给自己。", "BaseDataAssignValidator_13", SYSTEM_TYPE), number));
                return;
            }
            // A disabled record stops the batch, even after all the strategy checks have passed.
            boolean enable = obj.getBoolean("enable");
            if (!enable) {
                response.setSuccess(false);
                response.setErrorMsg(String.format(ResManager.loadKDString("%1$s：数据未启用，请先启用再分配。", "BaseDataAssignValidator_15", SYSTEM_TYPE), number));
                return;
            }
        }
    }

    /**
     * 基础资料分配权限校验
     * 
     * @param response 返回错误消息
     */
    protected void assignPermValidate(BaseDataResponse response) {
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        // The call returns an int, and only a result of 1 counts as permission granted for this
        // user, org, app and entity.
        final boolean hasAssignPerm = 1 == PermissionServiceHelper.checkPermission(userId, "DIM_ORG", assignOrgId, appId, entityId,
            "80513208000000ac");
        if (!hasAssignPerm) {
            // The entity's form caption is put into the message so the user sees which data type
            // lacks permission.
            String caption = FormMetadataCache.getFormConfig(entityId).getCaption().getLocaleValue();
            String errorMsg = String.format(ResManager.loadKDString("您没有“%1$s”的“分配”操作的功能权限。", "BaseDataAssignValidator_0", SYSTEM_TYPE), caption);
            response.setSuccess(false);
            response.setErrorMsg(errorMsg);
        }
    }

    /**
     * 基础资料类型校验
     *
     * @param response 返回结果
     */
    private void isCtrlType(BaseDataResponse response) {
        // A null result from checkBaseDataCtrl does not fail the check; only an explicit FALSE
        // does.
        if (Boolean.FALSE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId))) {
            response.setSuccess(false);
            response.setErrorMsg(ResManager.loadKDString("只有受控基础资料才支持分配。", "BaseDataAssignValidator_1", SYSTEM_TYPE));
        }
    }

    /**
     * 根据entityId拼装select字段
     *
     * @param response 校验结果
     * @return 拼装好的select字段串
     */
    String businessTreeTypeValidate(BaseDataResponse response) {
        // These fields are what batchForeachValidate reads per record, so adding a check there
        // needs the matching field added here.
        List<String> selectFields = new ArrayList<>(Arrays.asList(new String[] {"id", numberField, CREATEORGID, CTLSTRATEGY, masterIdProName, "enable"}));
        if (!isIgnoreStatus) {
            selectFields.add(billStatusKey);
        }
        // Tree entities also select leaf and long-number fields for tree-related validation.
        if (BaseDataCommonService.isTreeType(entityId)) {
            selectFields.add("isLeaf");
            selectFields.add("longNumber");
        }
        return String.join(",", selectFields);
    }
}
