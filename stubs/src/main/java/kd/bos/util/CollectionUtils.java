/*
 * Stand-in for the host platform: emptiness checks, as kd.bos.orm.util.CollectionUtils.
 */
package kd.bos.util;

public class CollectionUtils extends kd.bos.orm.util.CollectionUtils {
}
