package kd.bos.bd.ext;

import java.util.Set;

/**
 * 主数据分配扩展服务接口
 *
 */
public interface IAssignExtService {

    /**
     * 自定义处理分配后逻辑
     * @param entityId 基础资料实体
     * @param assignOrgId 当前引入组织
     * @param dataIds 分配数据ID
     * @param orgIds 目标分配组织ID集合
     */
    default void afterAssign(String entityId, Long assignOrgId, Set<Long> dataIds, Set<Long> orgIds) {}
}
