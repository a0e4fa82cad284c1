/*
 * One change to an org's usable records for the solidify (relation table) consumer: a message id,
 * an operation type ("1" adds the bitmap's indexes, "0" removes them), the bitmap itself and its
 * operation time, which the consumer sets when it reads the message back from t_bd_solidify_msg.
 * A new message is pending (status "0"); the consumer marks a consumed one "1" or deletes it.
 */
package kd.bos.bd.pojo;

import java.util.Date;

import kd.sdk.annotation.SdkInternal;

import org.roaringbitmap.RoaringBitmap;

@SdkInternal
public class SolidifyMessage {

    /**
     * 消息ID，即t_bd_solidify_msg的fid
     */
    private final Long id;

    /**
     * 操作类型：1 新增，0 删除
     */
    private final String opType;

    /**
     * 消费状态：0 未消费，1 已消费
     */
    private String status = "0";

    /**
     * 变更的标识位图
     */
    private RoaringBitmap bit;

    /**
     * 操作时间
     */
    private Date opTime;

    public SolidifyMessage(Long id, String opType) {
        this.id = id;
        this.opType = opType;
    }

    public Long getId() {
        return id;
    }

    public String getOpType() {
        return opType;
    }

    public String getStatus() {
        return status;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }
}
