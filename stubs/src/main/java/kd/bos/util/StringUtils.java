/*
 * Stand-in for the host platform: string checks, as kd.bos.dataentity.utils.StringUtils.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
