/*
 * Base of the business services that an entity or template may replace through the SPI lookup in
 * BaseDataBusinessServiceUtils. Services order naturally by their BaseDataCtrlBusinessSPIParam:
 * higher order first, then entity SPIs before template SPIs, then by class name, so the lookup's
 * first element is the winner. The default duplicate-number check finds the given records whose
 * number is already taken by another record created by the org; a copy of the same master (an
 * individualized copy) does not count.
 */
package kd.bos.bd.ext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 主数据业务处理SPI基类
 */
public abstract class AbstractBaseDataBusinessService implements Comparable<AbstractBaseDataBusinessService> {

    private static final String NUMBER = "number";

    /**
     * 编码重复校验
     * @param entityId 基础资料实体
     * @param orgId 组织：目标组织或使用组织
     * @param dataIds 数据ID
     * @return 在该组织存在相同编码数据的数据ID
     */
    public List<Long> numberSameValidate(String entityId, Long orgId, List<Long> dataIds) {
        if (CollectionUtils.isEmpty(dataIds) || null == orgId) {
            return Collections.emptyList();
        }
        String masterIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
        String fields = "id".equals(masterIdProp) ? "id," + NUMBER : String.join(",", "id", NUMBER, masterIdProp);
        Map<String, List<Long>> number2Ids = new HashMap<>(dataIds.size());
        Set<Object> masterIds = new HashSet<>(dataIds.size());
        for (DynamicObject data : QueryServiceHelper.query(entityId, fields, new QFilter[]{new QFilter("id", "in", dataIds)})) {
            number2Ids.computeIfAbsent(data.getString(NUMBER), k -> new ArrayList<>(1)).add(data.getLong("id"));
            masterIds.add(data.getLong(masterIdProp));
        }
        number2Ids.remove(null);
        if (number2Ids.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter[] filters = {new QFilter(NUMBER, "in", number2Ids.keySet()), new QFilter("createorg", "=", orgId)};
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject other : QueryServiceHelper.query(entityId, fields, filters)) {
            // 同一主档的数据（如个性化数据）不算重复
            if (dataIds.contains(other.getLong("id")) || masterIds.contains(other.getLong(masterIdProp))) {
                continue;
            }
            result.addAll(number2Ids.getOrDefault(other.getString(NUMBER), Collections.emptyList()));
        }
        return new ArrayList<>(result);
    }

    @Override
    public int compareTo(AbstractBaseDataBusinessService other) {
        BaseDataCtrlBusinessSPIParam curr = getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        BaseDataCtrlBusinessSPIParam next = other.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        int currOrder = null == curr ? 0 : curr.order();
        int nextOrder = null == next ? 0 : next.order();
        if (currOrder != nextOrder) {
            return currOrder > nextOrder ? -1 : 1;
        }
        boolean currTemplate = null != curr && curr.isTemplate();
        boolean nextTemplate = null != next && next.isTemplate();
        if (currTemplate != nextTemplate) {
            return currTemplate ? 1 : -1;
        }
        return getClass().getName().compareTo(other.getClass().getName());
    }
}
