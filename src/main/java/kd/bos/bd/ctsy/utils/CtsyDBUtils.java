/*
 * Database checks for cross-tenant control. ctsyBaseDataUseOnly tells whether the current tenant
 * may only use an entity's data, not maintain it: that is so when the current account is an enabled
 * sub-tenant (see CtsyCommonService.ifCurrentIsSubTenant) and the entity's data is synced from the
 * group tenant, which shows as at least one row for the entity in the sync record table.
 */
package kd.bos.bd.ctsy.utils;

import java.sql.ResultSet;

import kd.bos.bd.ctsy.pojo.CtsyParam;
import kd.bos.bd.ctsy.service.CtsyCommonService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 跨租户数据库工具类
 */
public class CtsyDBUtils {

    private static final String SQL_ENTITY_SYNCED = "select top 1 fid from " + CtsyParam.CTSY_CTRL_STRATEGY_SYNC_TABLE
            + " where fentityid = ?";

    private CtsyDBUtils() {
    }

    /**
     * 当前租户对该实体是否仅能使用（数据由集团租户管控）
     * @param entityId 实体标识
     * @return true：当前为子租户，且该实体的数据由集团租户同步
     */
    public static boolean ctsyBaseDataUseOnly(String entityId) {
        if (StringUtils.isBlank(entityId) || !CtsyCommonService.ifCurrentIsSubTenant()) {
            return false;
        }
        return DB.query(DBRoute.basedata, SQL_ENTITY_SYNCED, new Object[]{entityId}, ResultSet::next);
    }
}
