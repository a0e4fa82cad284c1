/*
 * Holds shared constants for tenant master-data sync: entity and table names, field keys read from
 * sync records and tenant rows, request parameter names, error code strings and a shared thread
 * pool.
 */
package kd.bos.bd.ctsy.pojo;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * The fixed pool below is built when this class is first initialized and holds eight threads
 * shared by every user of the constant.
 */
public class CtsyParam {

    /**
     * 分配使用的固定大小线程池
     */
    public static final ThreadPool CSTY_BASE_ASSIGN_THREAD_POOL = ThreadPools
        .newFixedThreadPool("CSTY_BASE_ASSIGN_THREAD_POOL_distributeConfig", 8);

    /**
     * 当前类所属系统类型 : bos-bd-business
     */
    public static final String SYSTEM_TYPE = "bos-bd-business";

    /**
     * 租户元数据
     */
    public static final String CTSY_TENANT = "ctsy_tenant";

    /**
     * 租户类型
     **/
    public static final String TENANT_TYPE = "tenanttype";

    /**
     * 基础资料同步表
     **/
    public static final String CTSY_CTRL_STRATEGY_SYNC_ENTITY = "ctsy_ctrlstrategy_sync";

    /**
     * 主数据同步记录表
     */
    public static final String CTSY_CTRL_STRATEGY_SYNC_TABLE = "t_ctsy_ctrlstrategy_sync";

    /**
     * 同步状态
     **/
    public static final String SYNC_STATUS = "syncstatus";

    /**
     * 操作类型
     **/
    public static final String OPERATE_TYPE = "optype";

    /**
     * 租户组织关系表
     */
    public static final String CTSY_TENANTORGRELATION = "ctsy_tenantorgrelation";

    /**
     * 同步记录唯一标识
     */
    public static final String UID = "uid";

    /**
     * 操作者组织ID
     */
    public static final String OP_ORG_ID = "oporgid";

    /**
     * 目标租户编码
     */
    public static final String TARGET_TENANT_NUMBER = "tartenantnumber";

    /**
     * 分录
     */
    public static final String DATA_ENTRY_ENTITY = "dataentryentity";

    /**
     * Key of the entry collection that lists target organizations by orgnumber, read when
     * resolving where data is assigned.
     */
    public static final String ORG_ENTRY_ENTITY = "orgentryentity";

    /**
     * 主实体
     **/
    public static final String ENTITY_ID = "entityid";

    /**
     * 应用id
     */
    public static final String APP_ID = "appid";

    /**
     * 备注
     **/
    public static final String REMARK = "remark";

    /**
     * Error codes are kept as strings rather than numbers.
     */
    public static final String PARAM_ERROR_CODE = "400";
    public static final String SERVER_ERROR_CODE = "500";

    /**
     * These request parameter names use camel case, unlike the lower-case field keys above.
     */
    public static final String DATA_NUMBERS = "dataNumbers";

    public static final String ORG_NUMBERS = "orgNumbers";

    /**
     * 使用组织编码
     */
    public static final String USE_ORG_NUMBER = "useOrgNumber";

    /**
     * 目标组织编码
     */
    public static final String TARGET_ORG_NUMBER = "targetOrgNumber";

    public static final String TENANT_ID = "tenantid";
}
