/*
 * Checks whether the current user may create records of a base-data entity under a given creating
 * organization, for one organization or for a batch. Each check runs in a fixed order: entity id
 * present, the user's new-permission on the organization, the organization's membership in the
 * entity's control view, its presence in the control strategy's creating-organization list, and
 * its status as an enabled control unit on that view. The single-organization path stops at the
 * first failure. The batch path keeps only the first failure per organization through putIfAbsent
 * and marks every remaining organization successful. Both paths share the private query helpers
 * below.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @功能描述:基础资料-新增的创建组织校验<br>
 * 
 *             <pre>
 * 校验内容包括：
 * 1、创建组织是否有新增权限
 * 2、创建组织是否是基础资料数据控制视图上的组织
 * 3、创建组织是否是基础资料创建组织管控策略上添加的组织
 * 4、创建组织是否是控制视图上的管控单元
 * </pre>
 *
 */
public class BaseDataCreateOrgValidator {

    /**
     * Written to only when the batch method gets an empty organization set.
     */
    private static final Log LOGGER = LogFactory.getLog(BaseDataCreateOrgValidator.class);

    // 新增权限标识【47156aff000000ac】
    private static final String NEW_PERM_ID = "47156aff000000ac";
    /**
     * Field paths used in the control-strategy and organization-structure queries.
     */
    private static final String BASEDATAVIEW_BASEDATA = "basedataview.basedata";
    private static final String VIEW_ID = "view.id";
    private static final String ORG_ID = "org.id";

    /**
     * Only static methods are offered, so instances are never created.
     */
    private BaseDataCreateOrgValidator() {
    }

    /**
     * 创建组织校验-新增
     * 
     * @param entityId 基础资料entityId
     * @param appNumber 基础资料所属应用编码
     * @param orgId 创建组织id
     * @return 校验结果
     */
    public static BaseDataResponse validateNewPerm(String entityId, String appNumber, long orgId) {

        // 判断ctrlview是否为空
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // With no control view for the entity, success is returned before any other check,
        // including the empty entityId check.
        if (ctrlView == null) {
            return new BaseDataResponse(true, null);
        }

        // Only entityId is checked here. A null or empty appNumber is allowed and leaves appId
        // null.
        BaseDataResponse validateParams = validateParams(entityId);
        if (!validateParams.isSuccess()) {
            return validateParams;
        }
        // Read from the cache before the checks because every failure message starts with the
        // organization number. It is null if the organization is not found.
        String orgNumber = getOrgNumber(orgId);
        String appId = null;
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        String entityName = met.getDisplayName().getLocaleValue();
        // An appNumber that makes the lookup throw falls back to the entity metadata's own app id.
        // An empty appNumber skips both, so the permission query runs with a null appId.
        if (!StringUtils.isEmpty(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }
        
        // 取当前用户具有新增权限的所有组织
        long userId = RequestContext.get().getCurrUserId();
        // Permission is asked for the current request user, not for the organization.
        HasPermOrgResult result =
            PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, NEW_PERM_ID);
        // A null permission result is reported with the same message as a missing permission.
        if (result == null) {
            // 错误信息
            return new BaseDataResponse(false, String.format(
                ResManager.loadKDString(
                    "%1$s：没有“%2$s”新增的权限。",
                    "BaseDataCreateOrgValidator_0", "bos-bd-business", new Object[0]),
                orgNumber, entityName));
        }
        // The primary key is converted through its string form, so any numeric key type is
        // accepted.
        long viewId = Long.parseLong(ctrlView.getPkValue().toString());
        // 控制视图上的所有组织
        List<Long> viewOrgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);

        // When the user holds permission on all organizations, this list is the view's
        // organizations. The permission check then fails only for organizations outside the view,
        // with the permission message rather than the view message.
        List<Long> hasPermOrgList;
        // 校验是否有权限(组织有创建权限)
        if (result.hasAllOrgPerm()) {
            // 有全部组织的记录，说明用户在任意组织都有创建权限
            hasPermOrgList = viewOrgIds;
        } else {
            // 用户具有创建权限的组织id
            hasPermOrgList = result.getHasPermOrgs();
        }

        // The failing checks return in priority order, so only the first failure message is ever
        // reported.
        if (!hasPermOrgList.contains(orgId)) {
            // 错误信息
            return new BaseDataResponse(false, String.format(
                ResManager.loadKDString(
                    "%1$s：没有“%2$s”新增的权限。",
                    "BaseDataCreateOrgValidator_0", "bos-bd-business", new Object[0]),
                orgNumber, entityName));
        }

        // 二次校验：在控制视图管控条件中
        if (!viewOrgIds.contains(orgId)) {
            // Reached only when the user's permission list holds an organization that is not on
            // the control view.
            return new BaseDataResponse(false, String.format(
                ResManager.loadKDString("%s：控制视图上不存在该组织，不能新增。",
                    "BaseDataCreateOrgValidator_1", "bos-bd-business", new Object[0]),
                orgNumber));
        }

        // 三次校验：添加基础资料创建组织管控的组织中
        List<Long> bdCtrlOrgList = getBdCtrlOrgList(entityId);
        // An empty strategy list means no creating-organization restriction, so every organization
        // passes this step.
        if (!bdCtrlOrgList.isEmpty() && !bdCtrlOrgList.contains(orgId)) {
            return new BaseDataResponse(false,
                String.format(ResManager.loadKDString("组织“%s”不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。", 
                    "BaseDataCreateOrgValidator_2", "bos-bd-business",new Object[0]), orgNumber));
        }

        // 四次校验：创建组织需为控制视图上的管控单元
        boolean isCuOrg = isCuOrg(viewId, orgId);
        // Last check. Success is returned only after all four checks pass.
        if (!isCuOrg) {
            return new BaseDataResponse(false,
                String.format(ResManager.loadKDString("%s：创建组织不是控制视图上的管控单元，"
                    + "不能新增数据，请先设置为管控单元。", "BaseDataCreateOrgValidator_3", "bos-bd-business", new Object[0]),
                    orgNumber));
        }
        // 成功
        return new BaseDataResponse(true, null);
    }

    /**
     * 入参校验
     */
    private static BaseDataResponse validateParams(String entityId) {
        // Null and empty entityId give the same failure.
        if (StringUtils.isEmpty(entityId)) {
            return new BaseDataResponse(false, ResManager.loadKDString("参数“entityId”为空。",
                "BaseDataCreateOrgValidator_4", "bos-bd-business", new Object[0]));
        }
        return new BaseDataResponse(true, null);
    }

    // 根据组织id获取组织编码
    private static String getOrgNumber(long userOrgId) {
        // Only the number field is loaded. It is read from the business-data cache, not by a
        // direct query.
        DynamicObject org =
            BusinessDataServiceHelper.loadSingleFromCache(userOrgId, "bos_org", "number");
        return null != org ? org.getString("number") : null;
    }

    /**
     * One query for all ids. Ids without a bos_org row have no key, so their messages show "null"
     * where the number goes.
     */
    private static Map<Long, String> getOrgNumberMap(Set<Long> orgIds) {
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,number", qFilters);
        Map<Long, String> orgMap = new HashMap<>(orgIds.size());
        for (DynamicObject org : orgCol) {
            orgMap.put(org.getLong("id"), org.getString("number"));
        }

        return orgMap;
    }

    // 校验创建组织是否是控制视图上的管控单元
    private static boolean isCuOrg(Long viewId, Long orgId) {
        // A match needs all four conditions: same organization, same view, control-unit flag set
        // and enabled.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId),
            // 控制视图
            new QFilter("view.id", "=", viewId),
            // 是否管控单元
            new QFilter("isctrlunit", "=", Boolean.TRUE), new QFilter("enable", "=", Boolean.TRUE)};

        // The DataSet is closed by try-with-resources even when the loop returns early.
        try (DataSet ds = ORM.create().queryDataSet(BaseDataCreateOrgValidator.class.getName(),
            "bos_org_structure", "org.id", filters)) {
            // The first row with a non-null org id is enough, so the rest of the result is not
            // read.
            for (Row row : ds) {
                Long tmpOrgId = row.getLong("org.id");
                if (tmpOrgId != null) {
                    return true;
                }
            }
        }
        return false;
    }

    // 校验创建组织是否是控制视图上的管控单元
    private static Map<Long, Boolean> isCuOrgMap(Long viewId, Set<Long> orgIds) {
        // Every requested id is seeded with FALSE, so organizations with no matching structure row
        // still get an entry and fail the control-unit check.
        Map<Long, Boolean> isCuOrgMap = new HashMap<>(orgIds.size());

        for (Long orgId : orgIds) {
            isCuOrgMap.put(orgId, Boolean.FALSE);
        }

        // The same four conditions as isCuOrg, run for the whole set in one query instead of one
        // query per organization.
        QFilter[] filters =
            new QFilter[] {new QFilter("org", "in", orgIds),
                // 控制视图
                new QFilter(VIEW_ID, "=", viewId),
                // 是否管控单元
                new QFilter("isctrlunit", "=", Boolean.TRUE),
                // 启用
                new QFilter("enable", "=", Boolean.TRUE)};

        try (DataSet ds = ORM.create().queryDataSet(BaseDataCreateOrgValidator.class.getName(),
            "bos_org_structure", ORG_ID, filters)) {
            for (Row row : ds) {
                Long tmpOrgId = row.getLong(ORG_ID);
                if (tmpOrgId != null) {
                    isCuOrgMap.put(tmpOrgId, Boolean.TRUE);
                }
            }
        }
        return isCuOrgMap;
    }
    
    // 校验添加基础资料创建组织管控的组织中
    private static List<Long> getBdCtrlOrgList(String entityId) {
        // An empty list is returned when no strategy exists for the entity. Callers treat that as
        // no restriction.
        List<Long> bdCtrlOrgIds = new ArrayList<>();

        QFilter[] qfArr = new QFilter[1];
        String selectPro = "id, entryentity.id, entryentity.createorg";
        qfArr[0] = new QFilter(BASEDATAVIEW_BASEDATA, "=", entityId);

        // Only the header id and the entry rows' creating organization are loaded.
        Map<Object, DynamicObject> ctrlStrategyMap =
            BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", selectPro, qfArr);
        // A null or empty cache result both lead to the unrestricted empty list.
        if (ctrlStrategyMap == null || ctrlStrategyMap.size() == 0) {
            return bdCtrlOrgIds;
        }

        // Organizations from every matching strategy are merged into one list, and duplicates are
        // kept.
        for (DynamicObject ctrlStrategy : ctrlStrategyMap.values()) {
            DynamicObjectCollection col = ctrlStrategy.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : col) {
                // Entry rows with no creating organization are skipped.
                if (detail.getDynamicObject("createorg") == null) {
                    continue;
                }
                // Assumes the organization primary key unboxes to long.
                long org = (long)detail.getDynamicObject("createorg").getPkValue();
                bdCtrlOrgIds.add(org);
            }
        }
        return bdCtrlOrgIds;
    }
    /**
     * 批量创建组织校验-新增
     *
     * @param entityId 基础资料entityId
     * @param appNumber 基础资料所属应用编码
     * @param orgIds 创建组织id集合
     * @param validateNewPerm 是否校验新增权限
     * @return 以组织id为键的校验结果
     */
    public static Map<Long,BaseDataResponse> validateNewPerm(String entityId, String appNumber, Set<Long> orgIds,boolean validateNewPerm ) {
    	
    	// Empty or null input gives an empty map, so callers get no per-organization result.
    	if (CollectionUtils.isEmpty(orgIds)) {
            LOGGER.error("BaseDataCreateOrgValidator validateNewPerm error: orgIds isEmpty.");
            return new HashMap<>(1);
        }

        // Holds at most one response per organization. Later checks use putIfAbsent, so the first
        // failure recorded for an organization is the one kept.
        Map<Long, BaseDataResponse> baseDataResponse = new HashMap<>(orgIds.size());
        for (Long orgId :orgIds){
            BaseDataResponse validateParams = validateParams(entityId);
            if (!validateParams.isSuccess()) {
                baseDataResponse.put(orgId, validateParams);
            }
        }


        // When entityId is empty, every organization already has the same failure, and the map is
        // returned before any metadata or permission lookup.
        List<BaseDataResponse> responses = baseDataResponse.values().stream().filter(response -> !response.isSuccess()).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(responses)){
            return baseDataResponse;
        }


        //获取组织编码map集合
        Map<Long, String> orgNumberMap = getOrgNumberMap(orgIds);

        // App id is resolved as in the single-organization method: lookup, then metadata fallback
        // on an exception, or null when appNumber is empty.
        String appId = null;
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityId);
        String entityName = met.getDisplayName().getLocaleValue();
        if (!StringUtils.isEmpty(appNumber)) {
            try {
            	appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
            	appId = met.getAppId();
            }
        }

        // 取当前用户具有新增权限的所有组织
        long userId = RequestContext.get().getCurrUserId();

        // The permission query always runs, even when validateNewPerm is false. Its result then
        // only chooses hasPermOrgList.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, NEW_PERM_ID);
        // Every organization fails at once here, so no view or strategy lookups are done.
        if (validateNewPerm && result == null) {
            // 错误信息
            for (Long orgId : orgIds){
                baseDataResponse.put(orgId, new BaseDataResponse(false, String.format(
                        ResManager.loadKDString(
                                "%1$s：没有“%2$s”新增的权限。",
                                "BaseDataCreateOrgValidator_0", "bos-bd-business", new Object[0]),
                            orgNumberMap.get(orgId), entityName)));
            }
            return baseDataResponse;

        }

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        // Unlike the single method, a missing control view does not mean success. The fixed id 16
        // is used as the view instead.
        Long viewId = ctrlView == null ? Long.valueOf(16L) : (Long) ctrlView.getPkValue();
        // 控制视图上的所有组织
        List<Long> viewOrgIds = OrgUnitServiceHelper.getAllOrgByViewId(viewId, false);

        // A null result only reaches this point when validateNewPerm is false. It then counts like
        // all-organization permission, and the list is not used.
        List<Long> hasPermOrgList;
        // 校验是否有权限(组织有创建权限)

        if (result == null || result.hasAllOrgPerm()) {
            // 有全部组织的记录，说明用户在任意组织都有创建权限
            hasPermOrgList = viewOrgIds;
        } else {
            // 用户具有创建权限的组织id
            hasPermOrgList = result.getHasPermOrgs();
        }
        // Example: orgIds {1,2,3}, view organizations [1,2], permission on [1]. Organization 2
        // fails the permission check. Organization 3 fails permission first, so its view failure
        // is dropped by putIfAbsent.
        for(Long orgId : orgIds){
            // 校验是否有权限(组织有创建权限)
            if (validateNewPerm) {
                // Result is non-null here, because a null result with validateNewPerm true
                // returned earlier. With all-organization permission this check is skipped
                // entirely, unlike the single method.
                if (!result.hasAllOrgPerm() && !hasPermOrgList.contains(orgId)) {
                    baseDataResponse.putIfAbsent(orgId, new BaseDataResponse(false, String.format(
                            ResManager.loadKDString(
                                    "%1$s：没有“%2$s”新增的权限。",
                                    "BaseDataCreateOrgValidator_0", "bos-bd-business", new Object[0]),
                                orgNumberMap.get(orgId), entityName)));
                }
            }
            // 二次校验：在控制视图管控条件中
            if (!viewOrgIds.contains(orgId)) {
                // Runs whether or not permission is checked, so with validateNewPerm false this
                // becomes the first possible failure.
                baseDataResponse.putIfAbsent(orgId, new BaseDataResponse(false, String.format(
                        ResManager.loadKDString("%s：控制视图上不存在该组织，不能新增。",
                                "BaseDataCreateOrgValidator_1", "bos-bd-business", new Object[0]),
                        orgNumberMap.get(orgId))));
            }
        }

        // 三次校验：添加基础资料创建组织管控的组织中
        List<Long> bdCtrlOrgList = getBdCtrlOrgList(entityId);
        // The strategy list is loaded once and applied to every organization. An empty list passes
        // them all.
        for(Long orgId : orgIds){
            if (!bdCtrlOrgList.isEmpty() && !bdCtrlOrgList.contains(orgId)) {
                baseDataResponse.putIfAbsent(orgId, new BaseDataResponse(false,
                        String.format(
                                ResManager.loadKDString(
                                        "组织“%s”不允许创建基础数据，请联系管理员在“基础数据管控策略”的“控制规则”处添加创建组织。",
                                        "BaseDataCreateOrgValidator_2", "bos-bd-business", new Object[0]),
                                orgNumberMap.get(orgId))));
            }
        }

        // 四次校验：创建组织需为控制视图上的管控单元
        Map<Long, Boolean> isCuOrgMap = isCuOrgMap(viewId, orgIds);
        // Uses Boolean.FALSE.equals, so only organizations seeded and never found in the structure
        // query fail.
        for (Long orgId: orgIds){
            // 单个创建组织--不是管控单元
            if (Boolean.FALSE.equals(isCuOrgMap.get(orgId))) {
                baseDataResponse.putIfAbsent(orgId,new BaseDataResponse(false, String.format(ResManager.loadKDString("%s：创建组织不是控制视图上的管控单元，"
                        + "不能新增数据，请先设置为管控单元。", "BaseDataCreateOrgValidator_3", "bos-bd-business", new Object[0]),
                        orgNumberMap.get(orgId))));
            }
        }

        // 成功
        for (Long orgId: orgIds){
            // Whatever still has no entry passed every check, so the returned map has a key for
            // each requested organization.
            baseDataResponse.putIfAbsent(orgId,new BaseDataResponse(true, null));
        }

        return baseDataResponse;
    }
    /**
     * 创建组织校验-新增_老
     * 
     * @param entityId 基础资料entityId
     * @param appNumber 所属应用编码
     * @param orgIds 创建组织id集合
     * @return 以组织id为键的校验结果
     */
    @Deprecated
    public static Map<Long,BaseDataResponse> validateNewPerm(String entityId, String appNumber, Set<Long> orgIds) {
        // Always checks new-permission, matching the four-argument form with validateNewPerm true.
        return validateNewPerm(entityId, appNumber, orgIds ,true);
    }

}
