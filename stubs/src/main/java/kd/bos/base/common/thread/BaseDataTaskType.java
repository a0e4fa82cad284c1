/*
 * Stand-in for the host platform: the kinds of base-data background work, each in its domain.
 */
package kd.bos.base.common.thread;

public enum BaseDataTaskType {

    CTRL_AUTO_ASSIGN_TASK, CTRL_BIT_DES_TASK, CTRL_BIT_SER_TASK, CTRL_BIT_SOLIDIFY_TASK, CTRL_CLEAR_BIT_TASK,
    CTRL_OPLOG_WRITE_TASK, CTRL_STRATEGY_CHANGE_TASK, CTRL_UNASSIGN_TASK;

    public TaskDomain getDomain() {
        return TaskDomain.CONTRO;
    }
}
