/*
 * Checks a cancel-assignment request on the bitmap model, record by org, before
 * BaseDataCancelAssignService takes the assignments back. A pair fails when the record does not
 * exist, when the org is the record's creating org, when the org's bitmap does not hold the
 * record, when the org (or, for a step-by-step ("1") record, an org below it) has created a
 * personalized copy of it, when a step-by-step ("1") record is still assigned to an org below
 * the org that is not cancelled in the same request, or when an unselected child of a tree record
 * is still assigned to the org. Each failed pair gets a result of its own; the pairs that pass
 * get one success result per record and are kept in the cancel data (use org to record ids) that
 * the service hands on. One instance checks one request.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料取消分配接口校验（新模型）
 */
public class BaseDataCancelAssignAPIValidator {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCancelAssignAPIValidator.class);
    private static final String SYSTEM_TYPE = "bos-bd-business";

    private final String entity;
    private final String numberField;
    private final String masterIdPropName;
    /**
     * 校验结果：每个未通过的资料和组织一条，通过的资料每条一条
     */
    private final List<CancelAssignResult> result = new ArrayList<>(16);
    /**
     * 可以取消分配的数据，key是使用组织ID，value是资料ID
     */
    private final Map<Long, Set<Long>> cancelData = new HashMap<>(16);

    public BaseDataCancelAssignAPIValidator(String entity) {
        this.entity = entity;
        this.numberField = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid.number" : "number";
        this.masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
    }

    /**
     * 校验取消分配的数据和组织
     *
     * @param dataIds 资料ID
     * @param orgIds  使用组织ID
     * @return 是否存在可以取消分配的数据
     */
    public boolean validate(Set<Long> dataIds, Set<Long> orgIds) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        Map<Long, DynamicObject> records = new HashMap<>(dataIds.size());
        String fields = "id,createorg,ctrlstrategy," + numberField + "," + masterIdPropName;
        QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("id", "in", dataIds)})
                .forEach(data -> records.put(data.getLong("id"), data));
        // 使用组织的全部下级组织
        Map<Long, List<Long>> subOrgIds = null == ctrlView ? Collections.emptyMap()
                : OrgUnitServiceHelper.getAllSubordinateOrgMap((Long) ctrlView.getPkValue(), new ArrayList<>(orgIds), false);
        // 树形资料未选中的直接下级，key是下级ID，value是上级ID
        Map<Long, Long> child2Parent = getUnselectedChildren(dataIds);
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        subOrgIds.values().forEach(allOrgIds::addAll);
        Map<Long, String> orgNames = new HashMap<>(allOrgIds.size());
        QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", allOrgIds)})
                .forEach(org -> orgNames.put(org.getLong("id"), org.getString("name")));
        Set<Long> allDataIds = new HashSet<>(records.keySet());
        allDataIds.addAll(child2Parent.keySet());
        Map<Long, Set<Long>> assignInfo;
        try {
            assignInfo = allDataIds.isEmpty() ? Collections.emptyMap()
                    : new BaseDataAssignService(entity).getDataAssignInfo(allDataIds, allOrgIds);
        } catch (Exception e) {
            LOGGER.error("从位图数据中获取已分配情况异常", e);
            String msg = ResManager.loadKDString("查询已分配情况异常，暂时无法取消分配。",
                    "BaseDataCancelAssignAPIValidator_6", SYSTEM_TYPE);
            dataIds.forEach(dataId -> addFail(dataId, orgIds, msg));
            return false;
        }
        // 被下级资料占用的组织，key是上级资料ID
        Map<Long, Set<Long>> childAssigned = new HashMap<>(child2Parent.size());
        child2Parent.forEach((childId, parentId) -> childAssigned.computeIfAbsent(parentId, k -> new HashSet<>(4))
                .addAll(assignInfo.getOrDefault(childId, Collections.emptySet())));
        Set<String> personalized = getPersonalizedPairs(records.values(), allOrgIds);

        Map<Long, List<Long>> passed = new HashMap<>(dataIds.size());
        for (Long dataId : dataIds) {
            DynamicObject data = records.get(dataId);
            if (null == data) {
                addFail(dataId, orgIds, String.format(ResManager.loadKDString("数据不存在：%s。",
                        "BaseDataCancelAssignAPIValidator_0", SYSTEM_TYPE), dataId));
                continue;
            }
            String number = data.getString(numberField);
            Set<Long> assigned = assignInfo.getOrDefault(dataId, Collections.emptySet());
            for (Long orgId : orgIds) {
                String orgName = orgNames.get(orgId);
                String msg = null;
                Long customOrgId = getCustomOrgId(personalized, data, orgId, subOrgIds.get(orgId));
                if (orgId.equals(data.getLong("createorg"))) {
                    msg = ResManager.loadKDString("%1$s：组织【%2$s】是数据的创建组织，不能取消分配。",
                            "BaseDataCancelAssignAPIValidator_1", SYSTEM_TYPE);
                } else if (!assigned.contains(orgId)) {
                    msg = ResManager.loadKDString("%1$s：数据未分配给组织【%2$s】，不能取消分配。",
                            "BaseDataCancelAssignAPIValidator_2", SYSTEM_TYPE);
                } else if (null != customOrgId) {
                    msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在个性化数据，请先删除个性化数据再取消分配。",
                            "BaseDataCancelAssignAPIValidator_3", SYSTEM_TYPE);
                    orgName = orgNames.get(customOrgId);
                } else if ("1".equals(data.getString("ctrlstrategy"))
                        && isAssignedBelow(assigned, subOrgIds.get(orgId), orgIds)) {
                    msg = ResManager.loadKDString("%1$s：在【%2$s】取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。",
                            "BaseDataCancelAssignAPIValidator_4", SYSTEM_TYPE);
                } else if (childAssigned.getOrDefault(dataId, Collections.emptySet()).contains(orgId)) {
                    msg = ResManager.loadKDString("%1$s：在组织【%2$s】中存在下级资料，请先取消该下级资料的分配。",
                            "BaseDataCancelAssignAPIValidator_5", SYSTEM_TYPE);
                }
                if (null == msg) {
                    passed.computeIfAbsent(dataId, k -> new ArrayList<>(orgIds.size())).add(orgId);
                    cancelData.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
                } else {
                    addFail(dataId, Collections.singleton(orgId), String.format(msg, number, orgName));
                }
            }
        }
        passed.forEach((dataId, passedOrgIds) -> addResult(dataId, passedOrgIds, true, ""));
        return !cancelData.isEmpty();
    }

    /**
     * True when the record is assigned to an org below the given org that is not in the request.
     */
    private boolean isAssignedBelow(Set<Long> assigned, List<Long> subOrgIds, Set<Long> orgIds) {
        if (null == subOrgIds) {
            return false;
        }
        for (Long subOrgId : subOrgIds) {
            if (assigned.contains(subOrgId) && !orgIds.contains(subOrgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The org whose personalized copy of the record keeps the org from cancelling: the org itself,
     * or for a step-by-step ("1") record an org below it; null when there is none.
     */
    private Long getCustomOrgId(Set<String> personalized, DynamicObject data, Long orgId, List<Long> subOrgIds) {
        Long masterId = getMasterId(data);
        if (personalized.contains(masterId + "_" + orgId)) {
            return orgId;
        }
        if ("1".equals(data.getString("ctrlstrategy")) && null != subOrgIds) {
            for (Long subOrgId : subOrgIds) {
                if (personalized.contains(masterId + "_" + subOrgId)) {
                    return subOrgId;
                }
            }
        }
        return null;
    }

    /**
     * 树形资料：选中资料的直接下级中未选中的那部分
     */
    private Map<Long, Long> getUnselectedChildren(Set<Long> dataIds) {
        if (!BaseDataCommonService.isTreeType(entity)) {
            return Collections.emptyMap();
        }
        Map<Long, Long> child2Parent = new HashMap<>(16);
        QFilter[] filters = {new QFilter("parent", "in", dataIds)};
        for (DynamicObject child : QueryServiceHelper.query(entity, "id,parent", filters)) {
            Long childId = child.getLong("id");
            if (!dataIds.contains(childId)) {
                child2Parent.put(childId, child.getLong("parent"));
            }
        }
        return child2Parent;
    }

    /**
     * 使用组织创建的个性化数据，返回 "主数据ID_组织ID"
     */
    private Set<String> getPersonalizedPairs(Iterable<DynamicObject> records, Set<Long> orgIds) {
        if (BaseDataServiceHelper.isNoneCustomEntity(entity)) {
            return Collections.emptySet();
        }
        Set<Long> masterIds = new HashSet<>(16);
        records.forEach(data -> masterIds.add(getMasterId(data)));
        QFilter[] filters = {new QFilter(masterIdPropName, "in", masterIds), new QFilter("createorg", "in", orgIds),
                new QFilter("id", "!=", masterIdPropName, true)};
        Set<String> pairs = new HashSet<>(16);
        for (DynamicObject copy : QueryServiceHelper.query(entity, masterIdPropName + ",createorg", filters)) {
            pairs.add(copy.getLong(masterIdPropName) + "_" + copy.getLong("createorg"));
        }
        return pairs;
    }

    private Long getMasterId(DynamicObject data) {
        return data.getLong(masterIdPropName);
    }

    private void addFail(Long dataId, Set<Long> orgIds, String errorMsg) {
        addResult(dataId, new ArrayList<>(orgIds), false, errorMsg);
    }

    private void addResult(Long dataId, List<Long> orgIds, boolean success, String errorMsg) {
        CancelAssignResult car = new CancelAssignResult();
        car.setDataId(dataId);
        car.setOrgIds(orgIds);
        car.setSuccess(success);
        car.setErrorMsg(errorMsg);
        result.add(car);
    }

    public List<CancelAssignResult> getResult() {
        return result;
    }

    public Map<Long, Set<Long>> getCancelData() {
        return cancelData;
    }
}
