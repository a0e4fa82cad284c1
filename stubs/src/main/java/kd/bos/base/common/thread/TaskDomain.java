/*
 * Stand-in for the host platform: the domains that the base-data thread pools serve.
 */
package kd.bos.base.common.thread;

public enum TaskDomain {
    CONTRO, COMMON
}
