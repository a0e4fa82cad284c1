/*
 * Maps each sync operation to the string code stored in a sync record's operation type field,
 * which the consumer compares against.
 */
package kd.bos.bd.ctsy.pojo;

/**
 * 主租户同步到分类型数据的操作类型
 */
public enum SyncOpTypeEnum {

    OP_ASSIGN("0"), OP_INDIVIDUALIZATION("1"), OP_CANCEL_ASSIGN("2"), OP_CHANGE_MANAGE_RIGHT("3");

    private final String opType;

    SyncOpTypeEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
