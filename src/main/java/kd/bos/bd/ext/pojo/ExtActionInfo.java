/*
 * What an extension hook answers before an action: whether the action goes on at all, and a map of
 * refused pairs, data id to org id to message. The map starts empty and callers fill or merge into
 * it, so it is never null.
 */
package kd.bos.bd.ext.pojo;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展服务执行结果
 */
public class ExtActionInfo {

    /** 是否继续执行 */
    private final boolean isExecute;

    /** 不能执行的数据：数据ID -> 组织ID -> 提示信息 */
    private final Map<Long, Map<Long, String>> data = new HashMap<>(16);

    public ExtActionInfo(boolean isExecute) {
        this.isExecute = isExecute;
    }

    public boolean isExecute() {
        return isExecute;
    }

    public Map<Long, Map<Long, String>> getData() {
        return data;
    }
}
