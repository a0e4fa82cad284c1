/*
 * Adds what an older base-data table lacks for the model it runs on: the source-creating-org
 * column on the entity table, the use tables of the old model (_U, UseReg, Exc) and the bitmap
 * table and index columns of the new one. Only base-data entities whose table exists are touched,
 * and each supplement runs once per account, entity and model in this process, since the model
 * check that calls it runs on every read.
 */
package kd.bos.bd.service.internal;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bd.service.BaseDataAutoUpgradeService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 基础资料模型补充
 */
@SdkInternal
public class BaseDataSupplementService {

    private static final Log LOGGER = LogFactory.getLog(BaseDataSupplementService.class);

    /**
     * 已补充的 账套_实体_类型
     */
    private static final Set<String> SUPPLEMENTED = ConcurrentHashMap.newKeySet();

    /**
     * 旧模型使用表：后缀 - 字段
     */
    private static final String[][] OLD_MODEL_TABLES = {
            {"_U", "FDATAID BIGINT DEFAULT 0, FUSEORGID BIGINT DEFAULT 0"},
            {"UseReg", "FUSEORGID BIGINT DEFAULT 0, FDATAID BIGINT DEFAULT 0, FCREATEORGID BIGINT DEFAULT 0, "
                    + "FADMINORGID BIGINT DEFAULT 0, FCTRLSTRATEGY VARCHAR(10) DEFAULT '', FISASSIGN CHAR(1) DEFAULT '0', "
                    + "FASSIGNORGID BIGINT DEFAULT 0, FMASTERID BIGINT DEFAULT 0"},
            {"Exc", "FDATAID BIGINT DEFAULT 0, FCREATEORGID BIGINT DEFAULT 0, FUSEORGID BIGINT DEFAULT 0, "
                    + "FNEWDATAID BIGINT DEFAULT 0"}};

    /**
     * 补充原创建组织字段
     *
     * @param entity 实体标识
     */
    public void addSrcOrgIdColumn(String entity) {
        supplement(entity, "src", (route, table) -> {
            if (!BaseDataAutoUpgradeService.getColumns(route, table).contains("FSRCCREATEORGID")) {
                BaseDataAutoUpgradeService.ddl(route, String.format("ALTER TABLE %s ADD FSRCCREATEORGID BIGINT DEFAULT 0 NOT NULL", table));
            }
        });
    }

    /**
     * 按模型补充缺失的相关表及字段
     *
     * @param isNewModel 是否新模型
     * @param entity     实体标识
     */
    public void modelSupplement(boolean isNewModel, String entity) {
        addSrcOrgIdColumn(entity);
        supplement(entity, isNewModel ? "new" : "old", (route, table) -> {
            if (isNewModel) {
                BaseDataAutoUpgradeService service = new BaseDataAutoUpgradeService();
                service.createBitMapTable(table, route);
                service.checkAndAddField(route, table);
                return;
            }
            for (String[] useTable : OLD_MODEL_TABLES) {
                String name = table + useTable[0];
                if (!DB.exitsTable(route, name)) {
                    BaseDataAutoUpgradeService.ddl(route, String.format("CREATE TABLE %s (%s)", name, useTable[1]));
                }
            }
        });
    }

    private void supplement(String entity, String kind, TableWork work) {
        String key = String.join("_", RequestContext.get().getAccountId(), entity, kind);
        if (SUPPLEMENTED.contains(key)) {
            return;
        }
        try {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
            if (dt instanceof BasedataEntityType) {
                DBRoute route = DBRoute.of(dt.getDBRouteKey());
                if (DB.exitsTable(route, dt.getAlias())) {
                    work.run(route, dt.getAlias());
                }
            }
            SUPPLEMENTED.add(key);
        } catch (Exception e) {
            // 补充失败不影响业务，下次再补充
            LOGGER.error(String.format("基础资料模型补充失败，实体：%s", entity), e);
        }
    }

    @FunctionalInterface
    private interface TableWork {
        void run(DBRoute route, String table);
    }
}
