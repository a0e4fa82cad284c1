/*
 * Extension hooks around the control actions of one base-data entity: versioning, the checks
 * before assign, cancel-assign, management-right transfer and strategy change, and how tree nodes
 * are built. Every default lets the action go on unchanged: the before-hooks allow execution with
 * no refused data, the tree hooks return empty results so the built-in logic is used, and
 * versioning is off. The after-assign hook adds no messages.
 */
package kd.bos.bd.ext;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.ext.pojo.ExtActionInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

/**
 * 主数据子扩展服务接口
 */
public interface IBaseDataSubExtService {

    /**
     * 是否启用版本控制
     * @param entityId 基础资料实体
     */
    default boolean isEnableVersion(String entityId) {
        return false;
    }

    /**
     * 分配前处理
     * @param entityId 基础资料实体
     * @param assignOrgId 分配组织
     * @param dataIds 分配数据ID
     * @param orgIds 目标组织ID
     * @return 是否继续执行，以及不能分配的数据：数据ID -> 组织ID -> 提示信息
     */
    default ExtActionInfo handleBeforeAssign(String entityId, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return new ExtActionInfo(true);
    }

    /**
     * 分配后处理
     * @param entityId 基础资料实体
     * @param assignOrgId 分配组织
     * @param dataIds 分配数据ID
     * @param orgIds 目标组织ID
     * @return 分配后的提示信息：数据ID -> 组织ID -> 提示信息
     */
    default ExtActionInfo handleAfterAssign(String entityId, Long assignOrgId, List<Long> dataIds, List<Long> orgIds) {
        return new ExtActionInfo(true);
    }

    /**
     * 取消分配前处理
     * @param entityId 基础资料实体
     * @param cancelData 数据ID -> 取消分配的组织ID
     */
    default ExtActionInfo beforeUnAssign(String entityId, Map<Long, Set<Long>> cancelData) {
        return new ExtActionInfo(true);
    }

    /**
     * 管理权转让前处理
     * @param entityId 基础资料实体
     * @param useOrgId 使用组织
     * @param targetOrgId 目标组织
     * @param dataIds 转让数据ID
     */
    default ExtActionInfo beforePermChange(String entityId, Long useOrgId, Long targetOrgId, Set<Long> dataIds) {
        return new ExtActionInfo(true);
    }

    /**
     * 变更控制策略前处理
     * @param entityId 基础资料实体
     * @param dataIds 数据ID
     * @param useOrgId 使用组织
     * @param ctrlStrategy 新控制策略
     */
    default ExtActionInfo beforeChangeCtrlStrategy(String entityId, List<Long> dataIds, Long useOrgId, String ctrlStrategy) {
        return new ExtActionInfo(true);
    }

    /**
     * 构建完整的树形节点；返回空时使用平台的构建逻辑
     * @param nodes 节点
     */
    default List<TreeNode> buildIntegrityNodes(Collection<TreeNode> nodes) {
        return Collections.emptyList();
    }

    /**
     * 按父节点查询树形节点；返回空时使用平台的查询逻辑
     * @param entityId 基础资料实体
     * @param parentIds 父节点ID
     * @param filter 过滤条件
     * @param selectFields 查询字段
     */
    default List<TreeNode> getNodesByParentIds(String entityId, List<Long> parentIds, QFilter filter, String selectFields) {
        return Collections.emptyList();
    }

    /**
     * 树形节点额外查询的属性
     * @param entityId 基础资料实体
     */
    default Set<String> selectProps(String entityId) {
        return Collections.emptySet();
    }
}
