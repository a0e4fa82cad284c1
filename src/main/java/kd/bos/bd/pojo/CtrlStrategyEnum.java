/*
 * The control strategies of base data by the code stored in a record's ctrlstrategy field. Only
 * the global-share strategy ("5": every org may use the record) is named by the module's code.
 */
package kd.bos.bd.pojo;

/**
 * 基础资料控制策略
 */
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
