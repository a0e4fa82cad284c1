package kd.bos.bd.ext;

import kd.bos.form.IFormView;

/**
 * 基础资料管控策略设置扩展类
 *
 */
public interface IBaseDataCtrlStrategyConfigService {

    /**
     * 保存管控策略前预留扩展接口
     * @param view 管控策略设置页面
     * @return true - 执行保存; false - 不执行保存
     */
    default boolean beforeSaveStrategyConfig(IFormView view) { return true; }
}
