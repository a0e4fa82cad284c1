/*
 * How solidify messages are consumed: AUTO when the queue delivers them (consumed rows are
 * deleted), MANUAL when a user replays them (rows are kept and marked consumed).
 */
package kd.bos.bd.pojo;

import kd.sdk.annotation.SdkInternal;

@SdkInternal
public enum ConsumeTypeEnum {

    /**
     * 自动消费
     */
    AUTO,

    /**
     * 手动消费
     */
    MANUAL
}
