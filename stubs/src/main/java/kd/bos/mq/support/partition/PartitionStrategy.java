/*
 * Stand-in for the host platform: how a partitioned queue picks a partition. The in-process queues
 * keep one partition, so it only names the choice.
 */
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
