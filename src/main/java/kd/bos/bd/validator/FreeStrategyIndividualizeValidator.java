/*
 * Narrows a set of requested data ids down to those that one organization may individualize. Each
 * overridden check removes rejected ids from the shared dataIds set in place and records one
 * reason per id in individualizeFailMap. Each check returns an empty StringBuilder, so failures
 * travel only through the map. The map lives for the whole instance and is never cleared, so a
 * later check that rejects the same id replaces the earlier reason. Callers read the outcome
 * through getIndividualizeFailMap.
 */
package kd.bos.bd.validator;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * <p> @Description 自由分配个性化校验器.<br>
 */
public class FreeStrategyIndividualizeValidator extends BaseDataIndividualizeValidator {

    /**
     * Maps each rejected data id to its localized reason; one entry per id, and a later put for
     * the same id replaces the earlier reason.
     */
    private Map<Long, String> individualizeFailMap = new HashMap<>(16);

    public FreeStrategyIndividualizeValidator(String entityId, String masterIdPropName) {
        super(entityId, masterIdPropName);
    }

    /**
     * 数据策略及使用组织校验.<br>
     *
     * @param doc     必选参数-基础资料集合
     * @param useOrgId 必选参数-使用组织主键
     * @param response 必选参数-基础资料结果
     * @param dataIds  必选参数-基础资料主键集合
     */
    @Override
    protected void strategyAndCreateOrgValidate(DynamicObjectCollection doc, Long useOrgId,
                                                BaseDataResponse response, Set<Long> dataIds) {
        // copy starts as every requested id and loses each id found in doc, so whatever is left
        // was requested but not loaded; for example dataIds {1,2,3} with rows 1 and 2 leaves {3},
        // reported as not existing.
        Set<Long> copy = new HashSet<>(dataIds);
        for (DynamicObject obj : doc) {
            Long dataId = obj.getLong("id");
            copy.remove(dataId);
            // Any control strategy other than "2" is rejected with the message below, and continue
            // skips the creating-org check so each row gets only one reason.
            if (!"2".equals(obj.getString("ctrlstrategy"))) {
                dataIds.remove(dataId);
                String msg = ResManager.loadKDString("该接口只支持控制策略为自由分配的数据进行个性化。",
                        "FreeStrategyIndividualizeValidator_0", "bos-bd-business");
                individualizeFailMap.put(dataId, msg);
                continue;
            }
            // Rejects rows whose creating organization is the requesting organization itself.
            if (useOrgId.equals(obj.getLong("createorg.id"))) {
                dataIds.remove(dataId);
                String msg = ResManager.loadKDString("组织不允许个性化自己创建的数据。",
                        "FreeStrategyIndividualizeValidator_4", "bos-bd-business");
                individualizeFailMap.put(dataId, msg);
            }
        }
        if (!copy.isEmpty()) {
            copy.forEach(v -> {
                String s = individualizeFailMap.put(v,
                        ResManager.loadKDString("数据不存在。", "FreeStrategyIndividualizeValidator_2", "bos-bd-business"));
            });
            // Missing ids are also dropped from dataIds, so later checks never see them.
            dataIds.removeAll(copy);
        }
    }

    /**
     * 使用组织是否已个性化时过滤，有的话直接报错.<br>
     *
     * @param useOrgId      必选参数-使用组织主键
     * @param dataIds       必选参数-基础资料主键集合
     * @param mstId2IdMap   必选参数-基础资料主键与主数据主键映射关系
     * @param masterObjects 必选参数-主数据集合
     * @return 错误信息
     */
    @Override
    protected StringBuilder alreadyIndividualized(Long useOrgId, Set<Long> dataIds,
                                                  Map<Long, Long> mstId2IdMap, DynamicObjectCollection masterObjects) {
        for (DynamicObject masterObj : masterObjects) {
            Long masterId = masterObj.getLong(this.masterIdPropName);
            Long pk = masterObj.getLong("id");
            // A master row whose own id differs from its master id and whose creating org is
            // useOrgId marks an existing individualized copy for this org; mstId2IdMap turns its
            // master id back into the requested data id.
            if (!pk.equals(masterId) && useOrgId.equals(masterObj.getLong("createorg.id"))) {
                Long dataId = mstId2IdMap.get(masterId);
                dataIds.remove(dataId);
                String msg = ResManager.loadKDString("已经个性化，不用重复个性化。",
                        "FreeStrategyIndividualizeValidator_1", "bos-bd-business");
                individualizeFailMap.put(dataId, msg);
            }
        }
        return new StringBuilder();
    }

    /**
     * 是否有权使用该基础资料.<br>
     *
     * @param dataIds             必选参数-基础资料主键集合
     * @param idToNumberMap       必选参数-基础资料主键与编码映射关系
     * @param useDataIds          必选参数-当前组织可使用的基础资料主键集合
     * @return 错误信息
     */
    @Override
    protected StringBuilder isHasRightToUseBaseData(Set<Long> dataIds, Map<Long, String> idToNumberMap,
                                                    Set<Long> useDataIds) {
        // Removing through the iterator keeps the loop valid while dataIds shrinks; removing
        // directly from the set would throw ConcurrentModificationException.
        Iterator<Long> iterator = dataIds.iterator();
        while (iterator.hasNext()) {
            Long dataId = iterator.next();
            if (!useDataIds.contains(dataId)) {
                iterator.remove();
                this.individualizeFailMap.put(dataId,
                        ResManager.loadKDString("当前组织无权使用该基础资料，请先分配。",
                                "FreeStrategyIndividualizeValidator_3", "bos-bd-business"));
            }
        }
        return new StringBuilder();
    }

    /**
     * 树型数据校验.<br>
     * 1、分配非明细数据时，检查是否是组织可见范围的末级资料，不是则错误信息为:不是组织可见范围的末级资料，不能个性化。<br>
     * 2、否则检查是否存在下级资料，存在则不个性化，错误信息为:存在下级资料，不允许个性化。<br>
     */
    @Override
    protected StringBuilder treeTypeValidate(DynamicObjectCollection doc, Set<Long> dataIds, Long useOrgId) {
        // When the entity allows assigning non-detail nodes, only nodes that are not leaves within
        // the org's visible range are rejected; otherwise every non-leaf row in doc is rejected.
        if (TreeBaseDataCommonService.isAssignUnDetail(this.entityId)) {
            TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entityId);
            Collection<DynamicObject> unLastVisibleNodes = service.getUnLastVisibleNodeByIds(useOrgId, dataIds, this.numberField);
            if (!unLastVisibleNodes.isEmpty()) {
                String msg = ResManager.loadKDString("不是组织可见范围的末级资料，不能个性化。",
                        "FreeStrategyIndividualizeValidator_6", "bos-bd-business");
                for (DynamicObject node : unLastVisibleNodes) {
                    long dataId = node.getLong("id");
                    dataIds.remove(dataId);
                    this.individualizeFailMap.put(dataId, msg);
                }
            }
        } else {
            // doc may still hold rows already rejected earlier; for those the remove does nothing
            // but the put replaces their earlier reason.
            for (DynamicObject obj : doc) {
                if (!obj.getBoolean("isleaf")) {
                    Long dataId = obj.getLong("id");
                    dataIds.remove(dataId);
                    this.individualizeFailMap.put(dataId,
                            ResManager.loadKDString("存在下级资料，不允许个性化。",
                                    "FreeStrategyIndividualizeValidator_5", "bos-bd-business"));
                }
            }
        }
        return new StringBuilder();
    }

    /**
     * Returns the live map, so callers see and can change the same entries the checks write.
     */
    public Map<Long, String> getIndividualizeFailMap() {
        return individualizeFailMap;
    }
}
