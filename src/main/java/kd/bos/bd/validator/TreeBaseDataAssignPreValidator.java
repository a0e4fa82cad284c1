/*
 * Checks tree base data before it is assigned. When the entity's control strategy does not allow
 * assigning non-detail nodes (assignundetail off), only leaves are assigned, each together with
 * the chain of its ancestors that the assigning org may use, so a selected non-leaf node is only
 * accepted as an ancestor of a selected leaf. Every other selected non-leaf node is refused, named
 * by its number. With assignundetail on, any node may be assigned and the check passes.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * 树形基础资料分配前校验
 */
public class TreeBaseDataAssignPreValidator {

    private static final String SYSTEM_TYPE = "bos-bd-business";

    private final String entityId;

    private final Long assignOrgId;

    /**
     * @param entityId    基础资料标识
     * @param assignOrgId 分配组织ID
     */
    public TreeBaseDataAssignPreValidator(String entityId, Long assignOrgId) {
        this.entityId = entityId;
        this.assignOrgId = assignOrgId;
    }

    /**
     * 分组上下级校验：不支持非明细分配时，非明细资料须与其下级明细资料一起分配
     *
     * @param dataIds 选中的数据ID
     * @return 校验结果
     */
    public BaseDataResponse treeValidate(List<Long> dataIds) {
        if (TreeBaseDataCommonService.isAssignUnDetail(entityId)) {
            return new BaseDataResponse(true, "");
        }
        // 数据ID -> 编码，不可分配的非明细资料
        Map<Long, String> unableAssign = new TreeBaseDataCommonService(entityId).checkTreeDataAssign(dataIds, assignOrgId, false);
        if (unableAssign.isEmpty()) {
            return new BaseDataResponse(true, "");
        }
        String msg = ResManager.loadKDString("%s：非明细资料不能单独分配，请同时选择其下级明细资料。", "TreeBaseDataAssignPreValidator_0", SYSTEM_TYPE);
        List<String> messages = new ArrayList<>(unableAssign.size());
        unableAssign.values().forEach(number -> messages.add(String.format(msg, number)));
        return new BaseDataResponse(false, String.join("\r\n", messages));
    }
}
