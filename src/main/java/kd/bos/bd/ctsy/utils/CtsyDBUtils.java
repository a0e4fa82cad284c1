/*
 * Checks for cross-tenant control. ctsyBaseDataUseOnly tells whether the current tenant may only
 * use an entity's data, not maintain it: that is so when the current account is an enabled
 * sub-tenant (see CtsyCommonService.ifCurrentIsSubTenant) and the entity's base data is controlled
 * (BaseDataServiceHelper.checkBaseDataCtrl), for as long as the group tenant controls the child.
 */
package kd.bos.bd.ctsy.utils;

import kd.bos.bd.ctsy.service.CtsyCommonService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 跨租户数据库工具类
 */
public class CtsyDBUtils {

    private CtsyDBUtils() {
    }

    /**
     * 当前租户对该实体是否仅能使用（数据由集团租户管控）
     * @param entityId 实体标识
     * @return true：当前为子租户，且该实体启用了基础资料管控
     */
    public static boolean ctsyBaseDataUseOnly(String entityId) {
        if (StringUtils.isBlank(entityId) || !CtsyCommonService.ifCurrentIsSubTenant()) {
            return false;
        }
        return Boolean.TRUE.equals(BaseDataServiceHelper.checkBaseDataCtrl(entityId));
    }
}
