/*
 * Extension hook for base-data use range. By default it adds no filter (it returns null) and keeps
 * restoring assign relations (it returns true).
 */
package kd.bos.bd.ext;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料：使用范围扩展服务
 *
 */
public interface IBaseDataUseRangeExtService {

    /**
     * 获取基础资料过滤条件扩展
     * @param entity
     * @param orgId
     * @return
     */
    default QFilter getBaseDataFilter(String entity, Long orgId) {
        return null;
    }

    /**
     * 是否还原分配关系
     * @param entityId
     * @return
     */
    default boolean isRestoreAssignRel(String entityId) {
        return true;
    }

}
