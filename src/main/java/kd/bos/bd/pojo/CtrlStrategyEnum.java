/*
 * The control strategies of base data, each with the code stored in a record's ctrlstrategy
 * field.
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

/**
 * 控制策略
 */
@SdkInternal
public enum CtrlStrategyEnum {

    /**
     * 全局共享
     */
    GLOBAL_SHARE("5");

    private final String ctrlStrategy;

    CtrlStrategyEnum(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }
}
