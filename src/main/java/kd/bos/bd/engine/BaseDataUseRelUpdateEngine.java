/*
 * Writes the per-org use-relation bitmaps of a base-data entity to its _bit table (FORGID, FDATA):
 * update rewrites the rows of orgs that have one, insert adds rows for orgs that have none. The
 * cache entries of the written orgs are dropped at once and filled again from copies of the
 * written bits when the open transaction commits (at once outside one), so a rollback leaves the
 * cache to be read afresh from the table.
 */
package kd.bos.bd.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.bd.utils.KryoSerializerUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>Description:  基础资料使用关系更新引擎</p>
 */
@SdkInternal
public class BaseDataUseRelUpdateEngine extends AbstractBaseDataUseRelEngine {

    /**
     * 更新组织的使用关系位图
     *
     * @param values 使用关系位图
     * @param entity 实体ID
     */
    public static void update(Collection<BaseDataUseRelBit> values, String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        update(values, entity, dt.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX, DBRoute.of(dt.getDBRouteKey()));
    }

    public static void update(Collection<BaseDataUseRelBit> values, String entity, String tableName, DBRoute route) {
        write("update " + tableName + " set fdata = ? where forgid = ?", values, entity, tableName, route);
    }

    /**
     * 新增组织的使用关系位图
     *
     * @param values 使用关系位图
     * @param entity 实体ID
     */
    public static void insert(Collection<BaseDataUseRelBit> values, String entity) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        insert(values, entity, dt.getAlias() + BaseDataCommon.BASE_DATA_USE_REL_TABLE_SUFFIX, DBRoute.of(dt.getDBRouteKey()));
    }

    public static void insert(Collection<BaseDataUseRelBit> values, String entity, String tableName, DBRoute route) {
        write("insert into " + tableName + " (fdata, forgid) values (?, ?)", values, entity, tableName, route);
    }

    private static void write(String sql, Collection<BaseDataUseRelBit> values, String entity, String tableName, DBRoute route) {
        if (values.isEmpty()) {
            return;
        }
        useBitTableHandler(tableName, route, entity);
        List<Object[]> params = new ArrayList<>(values.size());
        for (BaseDataUseRelBit value : values) {
            params.add(new Object[]{KryoSerializerUtils.serRoaringBitmap(value.getBit()), value.getOrgId()});
        }
        DB.executeBatch(route, sql, params);
        deleteCache(entity, values);
        BaseDataUseRelQueryEngine.updateCacheAfterCommit(entity, values);
    }
}
