/*
 * Extension hook for syncing individualized base data. By default every entry is synced, and
 * nothing runs before the individualized data is saved.
 */
package kd.bos.bd.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料：个性化数据同步扩展服务接口
 *
 */
public interface IBaseDataSynExtService {

    /**
     * 分录明细是否执行同步
     * @param entity 实体
     * @param entryProp 分录属性标识
     * @param original 标准资料
     * @param custom 本地化资料
     * @return
     */
    default boolean entrySynExt(String entity, String entryProp, DynamicObject original, DynamicObject custom) {
        // The default of true means an entry row is skipped only when an implementation returns
        // false.
        return true;
    }

    /**
     * 保存个性化数据之前执行
     * @param originals
     * @param customs
     */
    default void beforeSaveIndividualizeData(DynamicObject[] originals, List<DynamicObject> customs) {}

}
