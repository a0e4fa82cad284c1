/*
 * Base of the validators that check selected base-data records before a control operation
 * (change of control strategy, transfer of the management right). A subclass sets entity, and
 * view when it works on a form, then calls init, which resolves the number field ("masterid.number"
 * for entities whose number lives on another master entity) and the master-id property. The
 * helpers read records through those names: the select list, the creating org, the caption of the
 * creating-org field, the records already assigned to other orgs (old model: assigned rows of the
 * UseReg table; bitmap model: BaseDataAssignService) and the data-rule permission of the user.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料管控操作校验器基类
 */
public abstract class AbstractBaseDataValidator {

    private static final String CREATEORG = "createorg";

    /**
     * 当前表单视图，只在界面校验时使用
     */
    protected IFormView view;
    /**
     * 基础资料标识
     */
    protected String entity;
    /**
     * 编码字段，主数据在其他实体上时为 masterid.number
     */
    protected String numberField;
    /**
     * 主数据ID属性名
     */
    protected String masterIdPropName;

    /**
     * Needs entity to be set first.
     */
    protected void init() {
        this.numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
    }

    /**
     * 当前表单显示的基础资料标识
     */
    protected String getEntityNumber() {
        return view.getEntityId();
    }

    /**
     * 当前表单所属应用
     */
    protected String getAppId() {
        return view.getFormShowParameter().getAppId();
    }

    /**
     * Puts the master-id property and the number field in front of the given fields, joined by
     * commas: [id, createorg] gives "masterid,number,id,createorg".
     */
    protected String selectFields(List<String> customSelectFields) {
        List<String> fields = new ArrayList<>(Arrays.asList(masterIdPropName, numberField));
        fields.addAll(customSelectFields);
        return String.join(",", fields);
    }

    /**
     * The creating org as the query gave it: a referenced object's key or a Long; 0 otherwise.
     */
    protected Long getCreateOrgId(DynamicObject data) {
        Object createOrg = data.get(CREATEORG);
        if (createOrg instanceof DynamicObject) {
            return (Long) ((DynamicObject) createOrg).getPkValue();
        }
        return createOrg instanceof Long ? (Long) createOrg : 0L;
    }

    /**
     * 创建组织字段的显示名称
     */
    protected String getCreateOrgName() {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        LocaleString name = dt.getProperty(CREATEORG).getDisplayName();
        return null == name ? CREATEORG : name.getLocaleValue();
    }

    /**
     * 获取已分配给其他组织的数据。只有逐级分配和自由分配的数据会被分配。
     *
     * @param entity       基础资料标识
     * @param orgId        创建组织
     * @param ctrlStrategy 数据的控制策略
     * @param dataIds      数据ID
     * @return 已分配的数据ID
     */
    protected Set<Long> getAssignDataIds(String entity, Long orgId, String ctrlStrategy, Set<Long> dataIds)
            throws Exception {
        if (!"1".equals(ctrlStrategy) && !"2".equals(ctrlStrategy) || dataIds.isEmpty()) {
            return Collections.emptySet();
        }
        if (BaseDataCommonService.isNewModel(entity)) {
            return new BaseDataAssignService(entity).getAllAssignTypeData(dataIds, orgId);
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fdataid from " + dt.getAlias() + "UseReg where ").appendIn("fdataid", dataIds.toArray())
                .append(" and fisassign = '1'");
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sql, rs -> {
            Set<Long> assigned = new HashSet<>(16);
            while (rs.next()) {
                assigned.add(rs.getLong(1));
            }
            return assigned;
        });
    }

    /**
     * 校验数据规则权限：用户在使用组织下没有该操作数据规则的数据，逐条提示。
     *
     * @param useOrgId 使用组织
     * @param appId    应用
     * @param dataIds  数据ID
     * @param permItem 权限项
     * @param opName   操作名称
     * @return 校验结果
     */
    protected BaseDataResponse checkDataRule(Long useOrgId, String appId, Object[] dataIds, String permItem,
            String opName) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService service = (PermissionService) ServiceFactory.getService(PermissionService.class);
        QFilter dataRule = service.getDataRuleWithoutDim(userId, appId, entity, permItem,
                Collections.singletonList(useOrgId));
        if (null == dataRule) {
            return new BaseDataResponse(true, "");
        }
        QFilter idFilter = new QFilter("id", "in", dataIds);
        Set<Long> allowed = new HashSet<>(dataIds.length);
        QueryServiceHelper.query(entity, "id", new QFilter[]{idFilter, dataRule})
                .forEach(data -> allowed.add(data.getLong("id")));
        List<String> messages = new ArrayList<>(0);
        String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
                "AbstractBaseDataValidator_0", "bos-bd-business");
        for (DynamicObject data : QueryServiceHelper.query(entity, "id," + numberField, new QFilter[]{idFilter})) {
            if (!allowed.contains(data.getLong("id"))) {
                messages.add(String.format(msg, data.getString(numberField), opName));
            }
        }
        return messages.isEmpty() ? new BaseDataResponse(true, "") : new BaseDataResponse(false, String.join("\n", messages));
    }
}
