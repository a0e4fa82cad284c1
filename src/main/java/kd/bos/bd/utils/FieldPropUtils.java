/*
 * Helpers for property names in queries: joins property names into the comma separated field list
 * that the query and load helpers take.
 */
package kd.bos.bd.utils;

/**
 * 字段属性工具类
 */
public class FieldPropUtils {

    private FieldPropUtils() {
    }

    /**
     * 转换查询字段
     * @param props 属性名称
     * @return 逗号间隔的字段字符串；无属性时为空串
     */
    public static String getSelectField(String... props) {
        return null == props ? "" : String.join(",", props);
    }
}
