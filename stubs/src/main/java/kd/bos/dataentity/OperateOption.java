/*
 * Stand-in for the host platform: the options an entity operation runs with. The module passes
 * the default options only.
 */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
