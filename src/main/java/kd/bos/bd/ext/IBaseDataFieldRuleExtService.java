/*
 * Extension hook for base-data field rules. By default handleFieldRule does nothing and
 * getNonFieldRuleAttributes returns an empty set, so an implementer overrides only the part it
 * needs.
 */
package kd.bos.bd.ext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * 基础资料字段规则处理服务接口
 *
 */
public interface IBaseDataFieldRuleExtService {

    /**
     * 处理基础资料页面的字段规则
     * @param entity
     * @param orgId
     * @param mapShare
     * @param mapUpdate
     */
    default void handleFieldRule(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate) {}

    /**
     * 获取不进行字段规则注入的字段集合
     * @param entity 基础资料实体
     * @return 不进行字段规则注入的字段集合
     */
    default Set<String> getNonFieldRuleAttributes(String entity) {
        return Collections.emptySet();
    }

}
