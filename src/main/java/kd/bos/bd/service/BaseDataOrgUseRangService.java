/*
 * Builds query filters, and filtered result sets, that limit one base-data entity to the records a
 * given organization or set of organizations may use. Usable records come from three sources. The
 * first is a per-organization bitmap of bitindex values read through BaseDataUseRelQueryEngine, or
 * a relation ("solidify") table when the control-strategy config enables it. The second is
 * globally shared rows (ctrlstrategy "5"). The third is organization-shared rows (ctrlstrategy
 * "6"), whose visibility depends on the creating organization, its superiors in the control view,
 * and audit status. Organization ids are often first mapped to their controlling unit, and most
 * paths fall back to another filter form when an in-list would exceed the orm.opt.in.maxsize
 * system property (default 500000).
 */
package kd.bos.bd.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.ESAdapterContext;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.roaringbitmap.RoaringBitmap;

/**
 * @see AbstractBaseDataService
 */
class BaseDataOrgUseRangService extends AbstractBaseDataService {
    private static final Log LOGGER = LogFactory.getLog(BaseDataOrgUseRangService.class);
    /**
     * When true, the filter entry points that take a single org or an org list first replace each
     * organization with its controlling unit. queryBaseData, queryBaseDataIds,
     * queryBaseDataFromCache and the fuzzy-query path do this mapping regardless of the flag.
     */
    private boolean reloadOrg;

    /**
     * 构造方法
     *
     * @param entity 当前对象实体
     */
    BaseDataOrgUseRangService(String entity) {
        // Every method reads the entity key set by init, so an empty key is rejected before any
        // state is built.
        if (StringUtils.isEmpty(entity)) {
            throw new KDBizException("the parameters [entity] should not be empty.");
        }

        // init stores the entity key that all later metadata lookups, SQL and cache keys use.
        super.init(entity);
    }

    /**
     * 构造方法
     *
     * @param entity    对象实体
     * @param reloadOrg 重新加载当前组织属性值
     */
    BaseDataOrgUseRangService(String entity, boolean reloadOrg) {
        this(entity);
        this.reloadOrg = reloadOrg;

    }

    /**
     * Single-organization range filter with audit status honoured. Global-share and
     * organization-share rows created by other organizations must be audited (BillStatus.C) to
     * match.
     */
    QFilter getBaseDataFilter(Long orgId) {
        // The org is mapped to its controlling unit only when reloadOrg was set at construction.
        Long realOrgId = reloadOrg ? getSupCtrlUnitIfIsUnCtrlUint(orgId) : orgId;
        return getSingleOrgDataUseRangFilter(realOrgId, getCtrlStrategyConfig(entity), true);
    }

    /**
     * 获取当前组织与全局共享，组织共享权限过滤条件
     */
    QFilter getBaseDataFilterNoAudit(Long orgId) {
        // Same mapping as the audited variant. Passing false makes global-share rows match
        // regardless of status, and makes organization-share rows match on the creating
        // organization alone.
        Long realOrgId = reloadOrg ? getSupCtrlUnitIfIsUnCtrlUint(orgId) : orgId;
        return getSingleOrgDataUseRangFilter(realOrgId, getCtrlStrategyConfig(entity), false);
    }


    /**
     * 获取单个组织数据规则过滤条件
     */
    private QFilter getSingleOrgDataUseRangFilter(Long orgId, DynamicObject config) {
        // Convenience overload that always keeps the audit-status condition.
        return getSingleOrgDataUseRangFilter(orgId, config, true);
    }

    /**
     * 获取单个组织数据规则过滤条件
     */
    private QFilter getSingleOrgDataUseRangFilter(Long orgId, DynamicObject config, boolean containAuditStatus) {
        // The solidify table is used only when the config enables it and no pending regeneration
        // message exists for this org. The filter is then a join on the relation entity instead of
        // an in-list.
        if (isQueryFromSolidifyTable(orgId, config)) {
            return getFilterFromSolidifyTable(config, orgId, containAuditStatus);
        }

        // The cast to BillEntityType is needed for getBillStatus, which names the status field
        // checked below.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);

        // 先拿到组织下有权限的数据index
        int[] indexes = new int[0];
        // A failed bitmap lookup is logged and leaves an empty array. The filter then degrades to
        // the share conditions instead of throwing to the caller.
        try {
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(orgId, entity);
        } catch (Exception e) {
            LOGGER.error(String.format("获取组织位图信息失败，组织id为：%s，受控实体为：%s", orgId, entity), e);
        }
        // When solidify is configured but a pending message blocked it above, a very large in-list
        // still switches to the relation table. For example, 600000 indexes against the default
        // limit of 500000 takes this branch.
        final int defaultInMaxSize = 500000;
        if (isSolidify(config) && indexes.length > Integer.getInteger("orm.opt.in.maxsize", defaultInMaxSize)) {
            //过滤参数过多数据库报错，改走固化表查询
            LOGGER.error("新模型getSingleOrgDataUseRangFilter查询数据过滤条件in的参数个数超过临时表上限，改走固化表查询。");
            return getFilterFromSolidifyTable(config, orgId, containAuditStatus);
        }
        // 判断实体中是否有全局分布
        boolean hasGlobalShareData = hasGlobalShareData(dt);

        QFilter cuShareFilter = null;
        // Tree-type base data gets no organization-share condition, so cuShareFilter stays null
        // and is passed to or() as it is.
        if (!isTreeTypeBaseData(entity)) {
            // 特定共享
            String billStatusKey = dt.getBillStatus();

            // Status is ignored when the caller asked for no audit check, when the entity has no
            // status field, or when the status property is not stored in the database.
            boolean isIgnoreStatus = !containAuditStatus || StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            cuShareFilter = getCuShareFilter(isIgnoreStatus, billStatusKey, Collections.singletonList(orgId));
        }

        // With no global-share data and no usable indexes, the empty in-list matches nothing, so
        // only organization-share rows can pass.
        if (!hasGlobalShareData && indexes.length == 0) {
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }

        if (hasGlobalShareData) {
            // 获取全局共享数据过滤条件
            QFilter globalShareFilter = getGlobalShareFilter(dt, Collections.singletonList(orgId), containAuditStatus);
            // Usable indexes, global-share rows and organization-share rows are combined with OR,
            // so a record passes if it qualifies by any route.
            if (indexes.length > 0) {
                QFilter indexFilter = new QFilter("bitindex", "in", indexes);
                return indexFilter.or(globalShareFilter).or(cuShareFilter);
            } else {
                return globalShareFilter.or(cuShareFilter);
            }
        } else {
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }

    }

    /**
     * 获取有权限的数据
     */
    QFilter getBaseDataFilter(List<Long> orgIds, boolean isRemoveDup) {
        List<Long> realOrgIds;
        if (reloadOrg) {
            realOrgIds = getSupCtrlUnitIfIsUnCtrlUint(orgIds);
        } else {
            // Each id is rebuilt from its string form, so every element of the list is a Long even
            // if the caller's list held another numeric type at runtime.
            realOrgIds = orgIds.stream().map(v -> Long.valueOf(String.valueOf(v))).collect(Collectors.toList());
        }

        DynamicObject config = getCtrlStrategyConfig(entity);
        // Exactly one id goes to the single-org builder, which always includes audit status. Zero
        // ids reach getFilterWithOutOrgIds through the multi-org path.
        return 1 == realOrgIds.size() ? getSingleOrgDataUseRangFilter(realOrgIds.get(0), config)
                : getMultiOrgBaseDataFilter(realOrgIds, isRemoveDup, config);
    }

    /**
     * Filter used when no organization is given. Under strong control nothing matches. Otherwise
     * only global-share rows match, and they must be audited when the status field is stored.
     */
    private QFilter getFilterWithOutOrgIds() {
        if (BaseDataCommon.isStrongControlMode(entity)) {
            return new QFilter("bitindex", "in", new int[0]);
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        boolean isHasGlobalShareData = hasGlobalShareData(dt);
        if (isHasGlobalShareData) {
            QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
            String billStatusKey = dt.getBillStatus();
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            if (!isIgnoreStatus) {
                globalShareFilter.and(new QFilter(billStatusKey, "=", BillStatus.C.name()));
            }

            return globalShareFilter;
        } else {
            return new QFilter("bitindex", "in", new int[0]);
        }
    }

    /**
     * 获取多个组织数据规则过滤条件
     */
    private QFilter getMultiOrgBaseDataFilter(List<Long> realOrgIds, boolean isRemoveDup, DynamicObject config) {
        // An empty or null list means there is no org to resolve bitmaps for, so only the no-org
        // filter applies.
        if (CollectionUtils.isEmpty(realOrgIds)) {
            return getFilterWithOutOrgIds();
        }

        // The relation-table subquery can come back null when the table is sharded or its
        // useorg/bitindex mapping is missing. In that case the code continues with the bitmap
        // path.
        if (isQueryFromSolidifyTable(realOrgIds, config)) {
            // 走固话表
            QFilter filter = getBaseDataFilter(config, realOrgIds, isRemoveDup);
            if (null != filter) {
                return filter;
            }
        }
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);

        // 先拿到组织下有权限的数据index
        int[] indexes = new int[0];
        try {
            indexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexArrByOrgId(realOrgIds, entity);
        } catch (Exception e) {
            LOGGER.error(String.format("获取组织位图信息失败，组织id为：%s，受控实体为：%s", realOrgIds, entity), e);
        }
        final int defaultInMaxSize = 500000;
        // Same in-list limit fallback as the single-org builder. If the relation-table filter is
        // null here too, the oversized bitmap in-list is still used.
        if (isSolidify(config) && indexes.length > Integer.getInteger("orm.opt.in.maxsize", defaultInMaxSize)) {
            //过滤参数过多数据库报错，改走固化表查询
            LOGGER.error("新模型getMultiOrgBaseDataFilter查询数据过滤条件in的参数个数超过临时表上限，改走固化表查询。");
            QFilter filter = getBaseDataFilter(config, realOrgIds, isRemoveDup);
            if (null != filter) {
                return filter;
            }
        }

        // 判断实体中是否有全局分布
        boolean isHasGlobalShareData = hasGlobalShareData(dt);

        QFilter cuShareFilter = null;
        if (!isTreeTypeBaseData(entity)) {
            // 特定共享
            String billStatusKey = dt.getBillStatus();
            // Unlike the single-org builder, the status check here depends only on the entity
            // metadata, never on a caller flag.
            boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
            cuShareFilter = getCuShareFilter(isIgnoreStatus, billStatusKey, realOrgIds);
        }

        if (!isHasGlobalShareData && indexes.length == 0) {
            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }

        if (isHasGlobalShareData) {
            // 获取全局共享数据过滤条件
            QFilter globalShareFilter = getGlobalShareFilter(dt, realOrgIds, true);
            if (indexes.length > 0) {
                // De-duplication replaces private copies with their master record's bitindex
                // before the in-list is built, so each master appears once across several
                // organizations.
                if (isRemoveDup) {
                    indexes = removeDuplicateData(indexes);
                }

                QFilter indexFilter = new QFilter("bitindex", "in", indexes).or(cuShareFilter);
                return indexFilter.or(globalShareFilter).or(cuShareFilter);
            } else {
                return globalShareFilter.or(cuShareFilter);
            }
        } else {
            // With no global-share data the result is just the de-duplicated indexes OR the
            // organization-share condition.
            if (isRemoveDup) {
                indexes = removeDuplicateData(indexes);
            }

            return new QFilter("bitindex", "in", indexes).or(cuShareFilter);
        }
    }

    /**
     * 从中间表获取数据过滤条件
     */
    private QFilter getBaseDataFilter(DynamicObject config, List<Long> orgIds, boolean isRemoveDup) {
        // Builds a raw SQL subquery over the relation table that lists the bitindex values used by
        // the given organizations. It returns null whenever the table cannot serve that purpose,
        // and callers then fall back to another filter.
        DynamicObject obj = config.getDynamicObject("solidifyobj");
        String objEntity = obj.getPkValue().toString();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(objEntity);
        DynamicProperty orgProp = dt.getProperty("useorg");
        DynamicProperty bitProp = dt.getProperty("bitindex");
        String relTableName = dt.getAlias();

        // Sharded relation tables are not handled, so callers must fall back.
        if (DB.isSharded(relTableName)) {
            // 分片不支持
            return null;
        }

        if (null == orgProp || null == bitProp) {
            return null;
        }

        String bitField = bitProp.getAlias();
        String useOrgField = orgProp.getAlias();
        if (StringUtils.isBlank(bitField) || StringUtils.isBlank(useOrgField)) {
            return null;
        }

        // Ids are written into the SQL as plain numbers. For orgIds [100, 200] the text is
        // "100,200", so the subquery selects the bit column from the relation table where the
        // use-org column is in (100,200).
        String orgIdJoiner = orgIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        String cs = String.format(" (select %s from %s where %s in (%s)) ", bitField, relTableName, useOrgField, orgIdJoiner);

        // De-duplication is done in SQL only when some record's id differs from its master id. The
        // filter then keeps records whose id equals the master id of any row whose bitindex the
        // organizations use.
        if (isRemoveDup && QueryServiceHelper.exists(entity, new QFilter[]{QFilter.of("id <> " + masterIdPropName)})) {
            // 去重
            String tableName = EntityMetadataCache.getDataEntityType(entity).getAlias();
            StringBuilder builder = new StringBuilder();
            builder.append("select ").append(masterIdFieldName).append(" from ").append(tableName).append(" where fbitindex in ").append(cs);
            return QFilter.sqlExpress("id", "in", builder.toString());
        } else {
            // With no private copies, or no de-duplication requested, the relation-table bitindex
            // subquery is applied directly.
            return QFilter.sqlExpress("bitindex", "in", cs);
        }
    }

    /**
     * 获取有权限的维度数据
     */
    QFilter getBaseDataProFilter(Long orgId, String property) {
        // Resolves the org's usable bitmap indexes plus its share indexes, then turns them into an
        // id filter or a creating-organization filter. Any other property name, or any exception,
        // yields null.
        try {
            // 查询组织有权限的维度数据
            List<Integer> bitIndexes = BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, entity);
            // 获取共享数据位图
            bitIndexes.addAll(getShareDataIndexes(orgId));

            // For "id", the matching primary keys are loaded first and the filter is an id in-list
            // built from them.
            if ("id".equals(property)) {
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{new QFilter("bitindex", "in", bitIndexes)}, "", -1);
                return new QFilter("id", "in", new HashSet<>(pks));
            } else if ("createorg".equals(property)) {
                // 特定查询创建组织
                BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
                SqlBuilder builder = new SqlBuilder();
                builder.append(String.format("select fcreateorgid from %s where ", dt.getAlias()));
                builder.appendIn("fbitindex", bitIndexes.toArray());
                // For "createorg", the distinct creating organizations of rows whose fbitindex is
                // in the list are read in one query. The result filters on entryentity.createorg.
                Set<Long> orgIds = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, resultSet -> {
                    Set<Long> ids = new HashSet<>(16);
                    while (resultSet.next()) {
                        ids.add(resultSet.getLong("fcreateorgid"));
                    }

                    return ids;
                });

                return new QFilter("entryentity.createorg", "in", orgIds);
            }

        } catch (Exception e) {
            LOGGER.error("getBaseDataProFilter异常", e);
        }

        return null;
    }

    /**
     * 模糊查询处理过滤
     *
     * @param fastFilters 快速过滤
     * @param orgIds      组织ID集合
     * @return 过滤条件
     */
    @SuppressWarnings("ConstantConditions")
    QFilter getBaseDataFuzzQueryFilter(List<QFilter> fastFilters, Set<Long> orgIds) {
        // De-duplication applies only to non-tree data queried for more than one organization. One
        // org cannot produce the same master twice.
        boolean isRemoveDup = !isTreeTypeBaseData(entity) && !CollectionUtils.isEmpty(orgIds) && orgIds.size() > 1;
        if (CollectionUtils.isEmpty(fastFilters)) {
            return getBaseDataFilter(new ArrayList<>(orgIds), isRemoveDup);
        }

        // Null entries are removed from the caller's own list. If nothing is left, the plain range
        // filter is returned as if no fast filters had been given.
        fastFilters.removeIf(Objects::isNull);
        if (CollectionUtils.isEmpty(fastFilters)) {
            return getBaseDataFilter(new ArrayList<>(orgIds), isRemoveDup);
        }

        // This path always maps to controlling units, whatever reloadOrg says. If no controlling
        // unit is found, the no-org filter applies.
        List<Long> realOrgIds = getSupCtrlUnitIfIsUnCtrlUint(new ArrayList<>(orgIds));
        if (realOrgIds.isEmpty()) {
            return getFilterWithOutOrgIds();
        }

        DynamicObject config = getCtrlStrategyConfig(entity);
        boolean isEnableEsSearch = ESAdapterContext.isEsQuery() && DataSyncAgent.isQueryEnable(entity);
        // When full-text search is active for the entity, the fast filters are not evaluated here,
        // and only the range filter is returned.
        if (isEnableEsSearch) {
            return realOrgIds.size() == 1 ? getSingleOrgDataUseRangFilter(realOrgIds.get(0), config)
                    : getMultiOrgBaseDataFilter(realOrgIds, isRemoveDup, config);
        }

        if (isQueryFromSolidifyTable(realOrgIds, config)) {
            // 走固话表
            QFilter filter = null;
            // A single org uses the relation-table join, and several orgs use the subquery. A null
            // subquery falls through to the in-memory fuzzy evaluation.
            if (realOrgIds.size() == 1) {
                filter = getFilterFromSolidifyTable(config, realOrgIds.get(0), true);
            } else if (realOrgIds.size() > 1) {
                filter = getBaseDataFilter(config, realOrgIds, isRemoveDup);
            }

            if (null != filter) {
                return filter;
            }
        }

        // Otherwise the fast filters are run against the entity and the matching rows are narrowed
        // by visibility in memory.
        return getFuzzQueryFilter(realOrgIds, isRemoveDup, config, fastFilters);
    }

    /**
     * 头部过滤全
     */
    QFilter getLookUpListFilter(List<Long> orgIds, QFilter filter) {
        // An empty org list yields a condition that is always false, so the list shows nothing.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new QFilter("1", "!=", 1);
        }

        if (orgIds.size() == 1) {
            return getLookUpListFilter(orgIds.get(0), filter);
        }

        DynamicObject config = getCtrlStrategyConfig(entity);
        // With the relation table available, the caller's filter is ANDed with the subquery range.
        // No rows are loaded.
        if (isQueryFromSolidifyTable(orgIds, config)) {
            QFilter rangeFilter = getBaseDataFilter(config, orgIds, false);
            if (null != rangeFilter) {
                return rangeFilter.and(filter);
            }
        }

        // Evaluates the caller's filter and returns the ids visible to any of the orgs, after
        // share rules and the bitmap union are applied.
        Set<Long> dataIds = executeQueryBaseData(new HashSet<>(orgIds), new QFilter[]{filter});
        Integer maxSize = Integer.getInteger("orm.opt.in.maxsize", 500000);
        // Above the in-list limit, the multi-org range filter ANDed with the caller's filter
        // replaces the explicit id list.
        if (maxSize < dataIds.size()) {
            // 过滤参数过多数据库报错
            QFilter rangFilter = getMultiOrgBaseDataFilter(orgIds, false, config);
            if (null != rangFilter) {
                return rangFilter.and(filter);
            }

            return filter;
        } else {
            return new QFilter("id", "in", dataIds);
        }
    }

    /**
     * 头部过滤全
     */
    QFilter getLookUpListFilter(Long orgId, QFilter filter) {
        // Without a caller filter, the generic base-data filter from BaseDataServiceHelper is used
        // unchanged.
        if (null == filter) {
            return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        }

        QFilter dataRuleFilter = null;
        boolean isStrongControlMode = BaseDataCommon.isStrongControlMode(entity);
        // Under strong control the user's data rule is fetched for the org as given, before any
        // mapping to a controlling unit.
        if (isStrongControlMode) {
            dataRuleFilter = getDataRuleFilter(orgId);
        }

        if (reloadOrg) {
            orgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        }

        DynamicObject config = getCtrlStrategyConfig(entity);
        // The subquery text is "select <bit column> from <relation table> where <use-org column> =
        // <orgId>", ANDed with the caller filter and the data rule.
        if (isQueryFromSolidifyTable(orgId, config)) {
            // 直接查询固话表
            DynamicObject obj = config.getDynamicObject("solidifyobj");
            String objEntity = obj.getPkValue().toString();
            MainEntityType dt = EntityMetadataCache.getDataEntityType(objEntity);
            DynamicProperty orgProp = dt.getProperty("useorg");
            DynamicProperty bitProp = dt.getProperty("bitindex");
            String cs = String.join(" ", "select", bitProp.getAlias(),
                    "from", dt.getAlias(), "where", orgProp.getAlias(), "=", String.valueOf(orgId));
            QFilter rangFilter = QFilter.sqlExpress("bitindex", "in", cs);
            return rangFilter.and(filter).and(dataRuleFilter);
        }

        QFilter queryFilter = filter;
        // The data rule becomes part of the query only in strong control mode. Elsewhere it stays
        // null and is not applied.
        if (isStrongControlMode && null != dataRuleFilter) {
            queryFilter = dataRuleFilter.and(filter);
        }

        // 执行数据查询
        DynamicObjectCollection coll = executeQueryBaseData(orgId, queryFilter, "id", null, false);
        if (coll.isEmpty()) {
            return new QFilter("id", "in", Collections.emptyList());
        }

        // A single hit becomes an equality condition instead of a one-element in-list.
        if (coll.size() == 1) {
            return new QFilter("id", "=", coll.get(0).getLong("id"));
        }

        Integer maxSize = Integer.getInteger("orm.opt.in.maxsize", 500000);
        // Above the in-list limit, the single-org range filter ANDed with the caller's filter
        // replaces the explicit id list.
        if (maxSize < coll.size()) {
            // 过滤参数过多数据库报错
            QFilter rangFilter = getSingleOrgDataUseRangFilter(orgId, config, true);
            if (null != rangFilter) {
                return rangFilter.and(filter);
            }

            return filter;
        } else {
            List<Long> dataIds = new ArrayList<>(10);
            coll.forEach(v -> dataIds.add(v.getLong("id")));

            return new QFilter("id", "in", dataIds);
        }
    }

    /**
     * 获取强管控模式下的数据规则过滤条件
     *
     * @param orgId 组织Id
     * @return 数据规则过滤
     */
    private QFilter getDataRuleFilter(Long orgId) {
        // Asks PermissionService for the current user's data rule on this entity and app for one
        // org. The fixed string argument is passed through unchanged.
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = new ArrayList<>(Collections.singletonList(orgId));
        return ((PermissionService) ServiceFactory.getService(PermissionService.class))
                .getDataRuleWithoutDim(userId, met.getAppId(), entity, "47150e89000000ac", orgIds);
    }

    /**
     * Public wrapper that always maps the org to its controlling unit before filtering.
     */
    DynamicObjectCollection queryBaseData(Long orgId, QFilter filter, String selectFields, Date queryDate, boolean queryByDate) {
        orgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        return executeQueryBaseData(orgId, filter, selectFields, queryDate, queryByDate);
    }

    /**
     * 查询有权限的的基础数据
     */
    List<Long> queryBaseDataIds(Long orgId, List<QFilter> filters) {
        List<Long> result = new ArrayList<>(10);
        Long realOrgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        DynamicObject config = getCtrlStrategyConfig(entity);

        // On the relation-table path, the join filter is appended to the caller's list, which
        // changes that list. The ids are then streamed from a DataSet.
        if (isQueryFromSolidifyTable(realOrgId, config)) {
            // 固话查询
            filters.add(getFilterFromSolidifyTable(config, realOrgId, true));
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id", filters.toArray(new QFilter[0]), "", -1)) {
                ds.forEach(row -> result.add(row.getLong("id")));
            }
        } else {
            // Otherwise ids are filtered in memory by share rules and the org's bitmap.
            return new ArrayList<>(executeQueryBaseData(Collections.singleton(realOrgId), filters.toArray(new QFilter[0])));
        }

        return result;
    }

    /**
     * 查询基础数据
     *
     * @param orgId      组织id
     * @param filter     queryserviceHelper.query方法的查询条件一段 必须传入
     * @param selectFields 查询字段 默认查询ID
     * @param queryDate    日期
     * @param queryByDate  是查询已启用的数据
     * @return 基础数据集合
     */
    private DynamicObjectCollection executeQueryBaseData(Long orgId, QFilter filter, String selectFields, Date queryDate, boolean queryByDate) {
        // Runs the caller's filter, then keeps only rows the org may use. Share rows are decided
        // by creating organization and status, and the remaining rows by the org's usage bitmap.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        // Guarantees that bitindex, ctrlstrategy, createorg and, when stored, the status field are
        // selected, because the classification loop reads them.
        selectFields = rebuildSelectFields(selectFields, billStatusKey, isIgnoreStatus);
        DynamicObjectCollection collection;
        if (queryByDate) {
            collection = QueryServiceHelper.queryByDate(entity, selectFields, new QFilter[]{filter}, queryDate);
        } else {
            collection = QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter});
        }

        // A null org skips all visibility filtering and returns the raw query result.
        if (CollectionUtils.isEmpty(collection) || null == orgId) {
            return collection;
        }

        boolean isTreeType = isTreeTypeBaseData(entity);
        // The set holds the org itself plus, for non-tree data, all its superiors in the control
        // view. Organization-share rows created by any of them are candidates.
        Set<Long> supper = new HashSet<>(Collections.singletonList(orgId));
        // 获取当前组织的所有上级
        if (!isTreeType) {
            supper.addAll(getSupperOrgIds(Collections.singletonList(orgId)));
        }

        DynamicObjectCollection result = new DynamicObjectCollection();
        Map<Integer, DynamicObject> indexDataMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            String strategy = dynamicObject.getString("ctrlstrategy");

            boolean globalShare = "5".equals(strategy);
            boolean isAudit = isIgnoreStatus
                    || BillStatus.C.name().equals(dynamicObject.getString(billStatusKey));

            Long createOrgId = getLongDataFromDynamicObject(dynamicObject.get("createorg"));
            if (globalShare) {
                // 是否忽略单据状态 ||是否本组织 ||已经审核
                if (isIgnoreStatus || orgId.equals(createOrgId) || isAudit) {
                    result.add(dynamicObject);
                }
            } else {
                // Example: for org 200 under parent 100, an unaudited share row created by 100 is
                // dropped. The same row is kept once audited, and a share row created by 200 is
                // kept in any status.
                if (!isTreeType && "6".equals(strategy)) {
                    // 组织共享
                    if (isIgnoreStatus && supper.contains(createOrgId)) {
                        result.add(dynamicObject);
                    } else if (!isIgnoreStatus) {
                        // 审核数据 当前组织
                        boolean isCuShareData = orgId.equals(createOrgId)
                                // 审核状态 当前组织上级
                                || (isAudit && supper.contains(createOrgId));
                        if (isCuShareData) {
                            result.add(dynamicObject);
                        }
                    }
                } else {
                    // 其他情况
                    indexDataMap.put(dynamicObject.getInt("bitindex"), dynamicObject);
                }
            }


        }

        if (indexDataMap.isEmpty()) {
            return result;
        }

        try {
            Map<Long, RoaringBitmap> rel = BaseDataUseRelQueryEngine
                    .getOrgUseRelBitMapByOrgIds(Collections.singleton(orgId), entity);
            // If the org has no usage bitmap, only the share rows already collected are returned.
            RoaringBitmap bit = rel.get(orgId);
            if (null == bit) {
                return result;
            }

            // 求交集
            RoaringBitmap queryBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexDataMap.keySet()));
            queryBit.runOptimize();
            // Example: candidate indexes {3,7,9} intersected with the org bitmap {1,3,9} leave 3
            // and 9, so those two rows are added.
            queryBit.and(bit);

            int[] indexArr = queryBit.toArray();
            for (int index : indexArr) {
                result.add(indexDataMap.get(index));
            }

        } catch (Exception e) {
            // A bitmap failure is logged, and the share rows gathered so far are still returned.
            LOGGER.error("查询组织位图失败，组织id为：" + orgId +"，资料实体标识为：" + entity, e);
        }

        return result;
    }

    /**
     * Multi-org variant that returns ids. A row is visible if any of the orgs, or their superiors
     * for organization-share rows, may use it.
     */
    private Set<Long> executeQueryBaseData(Set<Long> orgIds, QFilter[] filters) {
        if (CollectionUtils.isEmpty(orgIds)) {
            return Collections.emptySet();
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        String selectFields = rebuildSelectFields("", billStatusKey, isIgnoreStatus);
        Set<Long> result = new HashSet<>(16);

        Map<Integer, Long> indexDataMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, selectFields, filters, "", -1)) {
            // An empty result returns before the superior-organization lookup.
            if (ds.isEmpty()) {
                return result;
            }

            Set<Long> supper = new HashSet<>(orgIds);
            boolean isTreeType = isTreeTypeBaseData(entity);
            // 获取当前组织的所有上级
            if (!isTreeType) {
                supper.addAll(getSupperOrgIds(new ArrayList<>(orgIds)));
            }

            ds.forEach(row -> {
                Long pk = row.getLong("id");
                String strategy = row.getString("ctrlstrategy");

                boolean globalShare = "5".equals(strategy);
                boolean isAudit = isIgnoreStatus
                        || BillStatus.C.name().equals(row.getString(billStatusKey));

                Long createOrgId = row.getLong("createorg");
                if (globalShare) {
                    // 是否忽略单据状态 ||是否本组织 ||已经审核
                    if (isIgnoreStatus || orgIds.contains(createOrgId) || isAudit) {
                        result.add(pk);
                    }
                } else {
                    if (!isTreeType && "6".equals(strategy)) {
                        // 组织共享
                        if (isIgnoreStatus && supper.contains(createOrgId)) {
                            result.add(pk);
                        } else if (!isIgnoreStatus) {
                            // 审核数据 当前组织
                            boolean isCuShareData = orgIds.contains(createOrgId)
                                    // 审核状态 当前组织上级
                                    || (isAudit && supper.contains(createOrgId));
                            if (isCuShareData) {
                                result.add(pk);
                            }
                        }
                    } else {
                        // 其他情况
                        indexDataMap.put(row.getInteger("bitindex"), pk);
                    }
                }
            });
        }

        if (indexDataMap.isEmpty()) {
            return result;
        }

        try {
            Map<Long, RoaringBitmap> rel = BaseDataUseRelQueryEngine
                    .getOrgUseRelBitMapByOrgIds(orgIds, entity);
            RoaringBitmap bit = new RoaringBitmap();
            // The orgs' bitmaps are ORed into one, so an index usable by any org is kept. An org
            // without a bitmap adds nothing.
            rel.values().forEach(bit::or);
            // 求交集
            RoaringBitmap queryBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexDataMap.keySet()));
            queryBit.and(bit);

            int[] indexArr = queryBit.toArray();
            for (int index : indexArr) {
                result.add(indexDataMap.get(index));
            }
        } catch (Exception e) {
            LOGGER.error("查询组织位图失败，组织id为：" + orgIds +"，资料实体标识为：" + entity, e);
        }

        return result;
    }


    /**
     * 从缓存里面查询
     */
    Map<Object, DynamicObject> queryBaseDataFromCache(Long orgId, QFilter filter, String selectFields) {
        // Same visibility rules as executeQueryBaseData, applied to records loaded through the
        // business-data cache and returned keyed by primary key.
        orgId = getSupCtrlUnitIfIsUnCtrlUint(orgId);
        // A null org after mapping yields an empty map, not unfiltered data.
        if (null == orgId) {
            return Collections.emptyMap();
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        selectFields = rebuildSelectFields(selectFields, billStatusKey, isIgnoreStatus);

        Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields, new QFilter[]{filter});
        if (CollectionUtils.isEmpty(dataMap)) {
            return dataMap;
        }

        boolean isTreeType = isTreeTypeBaseData(entity);
        Set<Long> supper = new HashSet<>(Collections.singletonList(orgId));
        // 获取当前组织的所有上级
        if (!isTreeType) {
            supper.addAll(getSupperOrgIds(Collections.singletonList(orgId)));
        }

        Map<Object, DynamicObject> result = new HashMap<>(dataMap.size());
        Map<Integer, DynamicObject> indexDataMap = new HashMap<>(dataMap.size());
        for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            String strategy = dynamicObject.getString("ctrlstrategy");
            boolean globalShare = "5".equals(strategy);
            Long createOrgId = getLongDataFromDynamicObject(dynamicObject.get("createorg"));
            boolean isAudit = isIgnoreStatus
                    || BillStatus.C.name().equals(dynamicObject.getString(billStatusKey));

            if (globalShare) {
                // 是否忽略单据状态 ||是否本组织 ||已经审核
                if (isIgnoreStatus || orgId.equals(createOrgId) || isAudit) {
                    result.put(entry.getKey(), dynamicObject);
                }
            } else {
                if (!isTreeType && "6".equals(strategy)) {
                    // 组织共享
                    if (isIgnoreStatus && supper.contains(createOrgId)) {
                        result.put(entry.getKey(), dynamicObject);
                    } else if (!isIgnoreStatus) {
                        // 审核数据 当前组织
                        boolean isCuShareData = orgId.equals(createOrgId)
                                // 审核状态 当前组织上级
                                || (isAudit && supper.contains(createOrgId));
                        if (isCuShareData) {
                            result.put(entry.getKey(), dynamicObject);
                        }
                    }
                } else {
                    // 其他情况
                    indexDataMap.put(dynamicObject.getInt("bitindex"), dynamicObject);
                }
            }

        }

        if (indexDataMap.isEmpty()) {
            return result;
        }

        try {
            Map<Long, RoaringBitmap> rel = BaseDataUseRelQueryEngine
                    .getOrgUseRelBitMapByOrgIds(Collections.singleton(orgId), entity);
            RoaringBitmap bit = rel.get(orgId);
            if (null == bit) {
                return result;
            }

            // 求交集
            RoaringBitmap queryBit = RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexDataMap.keySet()));
            queryBit.runOptimize();
            queryBit.and(bit);
            int[] indexArr = queryBit.toArray();
            for (int index : indexArr) {
                DynamicObject dynamicObject = indexDataMap.get(index);
                // Bitmap-approved rows are keyed by their own pk value, while share rows keep the
                // key from the loaded map.
                result.put(dynamicObject.getPkValue(), dynamicObject);
            }
        } catch (Exception e) {
            LOGGER.error("查询组织位图失败，组织id为：" + orgId +"，资料实体标识为：" + entity, e);
        }

        return result;
    }


    /**
     * 获取管控属性如果组织为非管控属性
     *
     * @param orgId 组织ID
     * @return 管控属性ID
     */
    Long getSupCtrlUnitIfIsUnCtrlUint(Long orgId) {
        // Throws when no control view is configured for the entity. Only a view whose tree type is
        // "16" triggers any mapping. Other views return the org unchanged.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略未配置，请先配置管控策略。",
                    "BaseDataOrgUseRangService_0", "bos-bd-business", new Object[0]));
        }

        String treeType = ctrlView.getString("treetype");
        // 如果不是按照属性
        if (!"16".equals(treeType)) {
            return orgId;
        }

        QFilter viewFilter = new QFilter("view.id", "=", ctrlView.getLong("id"));
        QFilter[] filters = new QFilter[]{viewFilter, new QFilter("org.id", "=", orgId)};
        String selectFields = "isctrlunit";
        // 查询当前组织在管控视图中的管控单元属性
        DynamicObject viewOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
        // An org missing from the view, or one that is itself a controlling unit, is returned as
        // it is.
        boolean existData = null != viewOrg;
        // 如果存在数据且当前组织不是管控单元
        if (existData && !viewOrg.getBoolean("isctrlunit")) {
            String viewNumber = ctrlView.getString("number");
            Set<Long> supOrgIdSet = new HashSet<>(OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId.longValue()));
            filters = new QFilter[]{
                    viewFilter,
                    new QFilter("org.id", "in",
                            supOrgIdSet),
                    new QFilter("isctrlunit", "=", Boolean.TRUE)};
            // Superiors that are controlling units are requested ordered by long number
            // descending. Ancestor long numbers are prefixes of one another, so that sort puts the
            // nearest ancestor first, and the first non-zero id found is returned.
            Map<Object, DynamicObject> viewOrgMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org.id", filters, "longnumber desc");
            for (Map.Entry<Object, DynamicObject> entry : viewOrgMap.entrySet()) {
                viewOrg = entry.getValue();
                long viewOrgId = viewOrg.getLong("org.id");
                if (0 != viewOrgId) {
                    return viewOrgId;
                }
            }

        }

        return orgId;
    }

    /**
     * 如果组织为非管控属性获取管控属性
     *
     * @param orgIds 组织ID集合
     * @return 管控属性ID集合
     */
    List<Long> getSupCtrlUnitIfIsUnCtrlUint(List<Long> orgIds) {
        // List variant that resolves every org in one query, plus one query for the ancestors.
        // Duplicates collapse and first-seen order is kept through the LinkedHashSet.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            throw new KDBizException(ResManager.loadKDString("基础数据管控策略未配置，请先配置管控策略。",
                    "BaseDataOrgUseRangService_0", "bos-bd-business", new Object[0]));
        }

        String treeType = ctrlView.getString("treetype");
        // 如果不是按照属性
        if (!"16".equals(treeType)) {
            return orgIds.stream().map(v -> Long.valueOf(String.valueOf(v))).collect(Collectors.toList());
        }

        Set<Long> ctrlUnits = new LinkedHashSet<>(orgIds.size());
        List<String> unCuOrgLongNumber = new ArrayList<>(orgIds.size());
        QFilter viewFilter = new QFilter("view.id", "=", ctrlView.getLong("id"));
        QFilter orgFilter = new QFilter("org.id", "in", orgIds);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
        String selectFields = "org.id, isctrlunit, level, longnumber";
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_org_structure",
                selectFields, filters, "")) {
            for (Row row : ds) {
                Long tempOrgId = row.getLong("org.id");
                // Controlling units and level-1 organizations are kept as they are. Ids absent
                // from the view produce no row and so are missing from the result.
                if (row.getBoolean("isctrlunit") || row.getInteger("level") == 1) {
                    ctrlUnits.add(tempOrgId);
                } else {
                    unCuOrgLongNumber.add(row.getString("longnumber"));
                }
            }
        }

        // If every org was already a controlling unit, the ancestor lookup is skipped.
        if (CollectionUtils.isEmpty(unCuOrgLongNumber)) {
            return new ArrayList<>(ctrlUnits);
        }

        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        Set<String> allLongNumberSet = new HashSet<>(orgIds.size());
        // 获取所有父级编码
        for (String longNumber : unCuOrgLongNumber) {
            // Every ancestor long number is derived by cutting at the last separator. For parts A,
            // B, C joined by the separator, this adds A+sep+B and then A.
            while (longNumber.contains(sep)) {
                longNumber = longNumber.substring(0, longNumber.lastIndexOf(sep));
                allLongNumberSet.add(longNumber);
            }
        }

        QFilter longNumberFilter = new QFilter("longnumber", "in", allLongNumberSet);
        filters = new QFilter[]{viewFilter, longNumberFilter};
        Map<String, DynamicObject> parentOrgMap = new HashMap<>(16);
        DynamicObjectCollection collection = QueryServiceHelper.query("bos_org_structure",
                selectFields, filters);
        collection.forEach(e -> parentOrgMap.put(e.getString("longnumber"), e));
        // Walks each org's ancestors from nearest to farthest and takes the first controlling
        // unit. An org with no such ancestor contributes nothing.
        for (String longNumber : unCuOrgLongNumber) {
            while (longNumber.contains(sep)){
                longNumber = longNumber.substring(0, longNumber.lastIndexOf(sep));
                DynamicObject parentOrg = parentOrgMap.get(longNumber);
                if (null != parentOrg && parentOrg.getBoolean("isctrlunit")) {
                    ctrlUnits.add(parentOrg.getLong("org.id"));
                    break;
                }
            }
        }

        return new ArrayList<>(ctrlUnits);
    }


    /**
     * 新开条件过滤，从关联中间表过滤
     */
    private QFilter getFilterFromSolidifyTable(DynamicObject config, Long orgId, boolean containAuditStatus) {
        // Builds a join from the entity's bitindex to the relation entity's bitindex, restricted
        // to rows whose useorg equals the org.
        DynamicObject obj = config.getDynamicObject("solidifyobj");
        String objEntity = obj.getPkValue().toString();
        QFilter filter = QFilter.join("bitindex", String.format("%s.bitindex", objEntity),
                QFilter.of(String.format("%s.useorg = ?", objEntity), orgId));
        // With audit status kept, the join alone is the filter. Without it, global-share rows are
        // added regardless of status when the entity has any.
        if (containAuditStatus) {
            return filter;
        }

        // 判断实体中是否有全局分布
        if (hasGlobalShareData((BillEntityType) EntityMetadataCache.getDataEntityType(entity))) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(objEntity);
            DynamicProperty orgProp = dt.getProperty("useorg");
            DynamicProperty bitProp = dt.getProperty("bitindex");
            // The same restriction is expressed as a SQL subquery, so it can be ORed with the
            // global-share condition.
            String cs = String.join(" ", "select", bitProp.getAlias(),
                    "from", dt.getAlias(), "where", orgProp.getAlias(), "=", String.valueOf(orgId));

            QFilter globalShareFilter = new QFilter("ctrlstrategy", "=", "5");
            return globalShareFilter.or(QFilter.sqlExpress("bitindex", "in", cs));
        } else {
            return filter;
        }
    }

    /**
     * 判断实体中是否有全局共享的数据
     */
    private boolean hasGlobalShareData(BillEntityType dt) {
        // Answers from the control cache when a value is stored. Otherwise it probes the table for
        // a single row with ctrlstrategy '5' and caches the outcome with the timeout value 43200.
        Boolean hasGlobalShareData = BaseDataCtrlCache.hasGlobalShareData(entity);
        if (null != hasGlobalShareData) {
            return hasGlobalShareData;
        }

        String sql = String.format("select top 1 fid from %s where FCTRLSTRATEGY = '5';", dt.getAlias());
        boolean isHasGlobalShareData = DB.query(DBRoute.of(dt.getDBRouteKey()), sql, new Object[0],
                ResultSet::next);

        BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.getType4HasGlobalShareData(), entity,
                String.valueOf(isHasGlobalShareData), 43200);

        return isHasGlobalShareData;
    }

    /**
     * 获取特定共享数据
     *
     * @param isIgnoreStatus 忽略单据状态
     * @param billStatusKey  单据状态字段
     * @param orgIds         组织ID集合
     * @return 过滤条件
     */
    private QFilter getCuShareFilter(boolean isIgnoreStatus, String billStatusKey,
                                     List<Long> orgIds) {
        // 获取所有上级
        List<Long> allOrgIds = getSupperOrgIds(orgIds);

        // 特定共享
        QFilter strategyFilter = new QFilter("ctrlstrategy", "=", "6");
        // With status ignored, any organization-share row created by the orgs or their superiors
        // matches, using equality when only one id results.
        if (isIgnoreStatus) {
            // 忽略单据状态
            if (allOrgIds.size() == 1) {
                return strategyFilter.and(new QFilter("createorg", "=", allOrgIds.get(0)));
            }

            return strategyFilter.and(new QFilter("createorg", "in", allOrgIds));
        } else {
            // 非忽略单据状态
            QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
            // With status kept, a row matches if the given orgs created it in any status, or if it
            // is audited and created by one of them or a superior.
            QFilter supplierFilter = statusFilter.and(new QFilter("createorg", "in", allOrgIds));
            QFilter ownerFilter = orgIds.size() == 1 ?
                    new QFilter("createorg", "=", orgIds.get(0)) : new QFilter("createorg", "in", orgIds);

            QFilter filter = ownerFilter.or(supplierFilter);
            return strategyFilter.and(filter);
        }
    }

    /**
     * 获取所有上级组织ID
     *
     * @param orgIds 组织ID集合
     * @return 组织ID集合
     */
    private List<Long> getSupperOrgIds(List<Long> orgIds) {
        // Returns the given ids plus all their superiors in the entity's control view,
        // de-duplicated and in no set order. Orgs with no superiors add nothing.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        String viewNumber = ctrlView.getString("number");
        Map<Long, List<Long>> map = OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgIds);
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        for (Map.Entry<Long, List<Long>> entry : map.entrySet()) {
            if (!CollectionUtils.isEmpty(entry.getValue())) {
                allOrgIds.addAll(entry.getValue());
            }
        }

        return new ArrayList<>(allOrgIds);
    }

    private QFilter getGlobalShareFilter(BillEntityType dt, List<Long> orgIds, boolean containAuditStatus) {
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = !containAuditStatus || StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();
        if (isIgnoreStatus) {
            // With status ignored, every global-share row matches.
            return new QFilter("ctrlstrategy", "=", "5");
        } else {
            // 创建组织过滤
            QFilter ownerFilter;
            if (orgIds.size() == 1) {
                ownerFilter = new QFilter("createorg", "=", orgIds.get(0));
            } else {
                ownerFilter = new QFilter("createorg", "in", orgIds);
            }
            // With status kept, a global-share row matches if one of the orgs created it or if it
            // is audited.
            ownerFilter.and(new QFilter("ctrlstrategy", "=", "5"));

            // 审核状态过滤
            QFilter statusFilter = new QFilter(billStatusKey, "=", BillStatus.C.name());
            statusFilter.and(new QFilter("ctrlstrategy", "=", "5"));

            return ownerFilter.or(statusFilter);
        }
    }

    /**
     * 剔除私有数据
     *
     * @param indexes 位图索引集合
     * @return 去重后的位图索引集合
     */
    private int[] removeDuplicateData(int[] indexes) {
        // 判断是否存在私有数据
        String cacheKey = String.format("bd_ctrl_%s_%s_existIndividualData", entity, RequestContext.get().getAccountId());
        if (Boolean.TRUE.equals(ThreadCache.get(cacheKey, () -> QueryServiceHelper.exists(entity, new QFilter[]{QFilter.of("id <> " + masterIdPropName)})))) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            String tableName = dt.getAlias();
            List<Object> paramIndexes = Arrays.stream(indexes).boxed().collect(Collectors.toList());
            SqlBuilder removeDupSql = new SqlBuilder();
            // The self-join maps each given index to the row that is the master record of the same
            // master id, and returns that master's bitindex. Example: a master at index 5 with a
            // copy at index 8 turns input [5, 8] into {5}.
            removeDupSql.append("select a.fbitindex from ")
                    .append(tableName).append(" a")
                    .append(" inner join ").append(tableName).append(" b")
                    .append(" on a.").append(masterIdFieldName).append(" = b.").append(masterIdFieldName)
                    .append(" where a.fid = a.").append(masterIdFieldName).append("and")
                    .appendIn("b.fbitindex", paramIndexes);
            Set<Integer> bits = new HashSet<>(indexes.length);
            try (DataSet ds = DB.queryDataSet(BaseDataOrgUseRangService.class.getName(), DBRoute.of(dt.getDBRouteKey()), removeDupSql)) {
                ds.forEach(r -> bits.add(r.getInteger("fbitindex")));
            }

            // Original order is lost through the HashSet. Indexes whose master row was not found
            // drop out.
            indexes = bits.stream().mapToInt(Integer::valueOf).toArray();
        }

        return indexes;
    }

    /**
     * 获取全局共享与组织共享数据
     *
     * @param orgId 组织Id
     * @return 位图索引集合
     */
    private List<Integer> getShareDataIndexes(Long orgId) {
        // Bitmap indexes of share rows visible to one org are cached per entity, account and org
        // with timeout 300. An empty result is not cached, so it is recomputed on every call.
        String key = String.format("bd_%s_%s_%s", entity, RequestContext.get().getAccountId(), orgId);
        String[] cacheValue = BD_COMMON_CACHE.getList(key);
        if (null != cacheValue && cacheValue.length != 0) {
            return Arrays.stream(cacheValue).map(Integer::valueOf).collect(Collectors.toList());
        }

        Set<Long> orgIds = new HashSet<>(Collections.singletonList(orgId));
        boolean specificType = !isTreeTypeBaseData(entity);
        // Non-tree data also considers organization-share rows, so the superiors of the org join
        // the set of accepted creators.
        if (specificType) {
            orgIds.addAll(getSupperOrgIds(new ArrayList<>(Collections.singletonList(orgId))));
        }

        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        SqlBuilder builder = new SqlBuilder();
        // Tree-type data reads only global-share rows.
        String strategy = specificType ? "fctrlstrategy in ('5', '6')" : "fctrlstrategy = '5'";
        if (isIgnoreStatus) {
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy from ")
                    .append(dt.getAlias())
                    .append(" where ")
                    .append(strategy);
        } else {
            String statusField = dt.getProperty(billStatusKey).getAlias();
            builder.append("select fbitindex, fcreateorgid, fctrlstrategy, ")
                    .append(statusField)
                    .append(" from ")
                    .append(dt.getAlias())
                    .append(" where ")
                    .append(strategy);
        }

        List<Integer> result = DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
            List<Integer> bitIndexes = new ArrayList<>(10);
            while (rs.next()) {
                int index = rs.getInt("fbitindex");
                // 过滤掉无效的更新数据
                if (0 == index) {
                    continue;
                }

                String ctrlStrategy = rs.getString("fctrlstrategy");
                Long createOrgId = rs.getLong("fcreateorgid");
                if (isIgnoreStatus) {
                    // With status ignored, global-share rows always pass. Organization-share rows
                    // pass only when created by the org or a superior.
                    if (!"5".equals(ctrlStrategy) && !orgIds.contains(createOrgId)) {
                        continue;
                    }

                    bitIndexes.add(index);
                } else {
                    // With status kept, rows created by the org itself pass in any status.
                    if (orgId.equals(createOrgId)) {
                        bitIndexes.add(index);
                        continue;
                    }

                    String statusField = dt.getProperty(billStatusKey).getAlias();
                    String status = BillStatus.C.name();
                    // Otherwise a row must carry the audited status and be either globally shared
                    // or created by the org or a superior.
                    if (StringUtils.isNotBlank(statusField) && status.equals(rs.getString(statusField))
                            && ("5".equals(ctrlStrategy)
                            || orgIds.contains(createOrgId))) {
                        bitIndexes.add(index);
                    }
                }
            }

            return bitIndexes;
        });

        if (!CollectionUtils.isEmpty(result)) {
            cacheValue = result.stream().map(String::valueOf).toArray(String[]::new);
            BD_COMMON_CACHE.addList(key, cacheValue, 300);
        }

        return result;
    }

    /**
     * 重置字段
     *
     * @param selectFields  查询字段
     * @param billStatusKey 单据状态字段
     * @param isIgnoreStatus 是否忽略单据状态
     * @return 规则后的查询字段
     */
    private String rebuildSelectFields(String selectFields, String billStatusKey, boolean isIgnoreStatus) {
        // Adds the fields the visibility checks read to the caller's select list. A blank list
        // yields just those fields plus id.
        Set<String> fields = new HashSet<>(Arrays.asList("bitindex", "ctrlstrategy", "createorg"));
        if (!isIgnoreStatus) {
            fields.add(billStatusKey);
        }

        if (StringUtils.isBlank(selectFields)) {
            fields.add("id");
            return String.join(String.valueOf(','), fields);
        }

        // Caller fields keep their order and text, and required fields are appended only when
        // missing after trimming. Example: "number, bitindex" with status ignored becomes "number,
        // bitindex" followed by ctrlstrategy and createorg in set order.
        String[] split = selectFields.split(String.valueOf(','));
        for (String field : split) {
            fields.remove(StringUtils.trim(field));
        }

        List<String> newSelectFields = new ArrayList<>(Arrays.asList(split));
        newSelectFields.addAll(fields);

        return String.join(String.valueOf(','), newSelectFields);
    }

    private boolean isQueryFromSolidifyTable(Long orgId, DynamicObject config) {
        return isQueryFromSolidifyTable(Collections.singletonList(orgId), config);
    }

    /**
     * True only when solidify is configured and the message table holds no pending (fstatus '0')
     * row for this entity and any of the orgs. A pending row forces the bitmap path.
     */
    private boolean isQueryFromSolidifyTable(List<Long> orgIds, DynamicObject config) {
        if (!isSolidify(config)) {
            return false;
        }

        // 查询消息表看是否需要重新生成
        SqlBuilder builder = new SqlBuilder();
        builder.append("select top 1 fid from t_bd_solidify_msg where ")
                .append("fentity = ?", entity)
                .append("and fstatus = '0' and");

        if (orgIds.size() == 1) {
            builder.append("fuseorgid = ?", orgIds.get(0));
        } else {
            builder.appendIn("fuseorgid", orgIds.toArray());
        }

        boolean exists = DB.query(DBRoute.basedata, builder, ResultSet::next);
        return !exists;
    }

    private boolean isSolidify(DynamicObject config) {
        // All three settings must hold: upgradestatus "2", solidify enabled with a relation entity
        // set, and solidifystatus true.
        if (!"2".equals(config.getString("upgradestatus"))) {
            return false;
        }

        boolean enableSolidify = config.getBoolean("enablesolidify") && null != config.get("solidifyobj");
        if (!enableSolidify) {
            return false;
        }

        return config.getBoolean("solidifystatus");
    }

    /**
     * 模糊查询过滤处理
     * @param orgIds        当前的组织ID
     * @param isRemoveDup   是否去重
     * @param config        控制策略配置
     * @param fastFilters   快速查询字段
     * @return 过滤条件
     */
    private QFilter getFuzzQueryFilter(List<Long> orgIds, boolean isRemoveDup,
                                       DynamicObject config, List<QFilter> fastFilters) {
        // Runs the fast filters, sorts each hit into a global-share, organization-share or
        // bitmap-candidate bitmap, and returns a bitindex in-list built from them.
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entity);
        String billStatusKey = dt.getBillStatus();
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        // 查询非中间表的数据位图信息
        String selectFields = rebuildSelectFields(null, billStatusKey, isIgnoreStatus);
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                entity, selectFields, fastFilters.toArray(new QFilter[0]), "", -1)) {
            if (ds.isEmpty()) {
                // No hit for the fast filters yields an empty in-list that matches nothing.
                return new QFilter("bitindex", "in", new ArrayList<Integer>(0));
            }

            Set<Long> supper = new HashSet<>(orgIds);
            boolean isTreeType = isTreeTypeBaseData(entity);
            // 获取当前组织的所有上级
            if (!isTreeType) {
                supper.addAll(getSupperOrgIds(orgIds));
            }

            Set<Long> currOrgIds = new HashSet<>(orgIds);
            // 全局共享数据
            RoaringBitmap glBit = new RoaringBitmap();
            // 特定共享
            RoaringBitmap csBit = new RoaringBitmap();
            // 模糊查询编码位图
            RoaringBitmap fuzzyBit = new RoaringBitmap();

            // 数据量超过in上限时改用组织使用范围过滤条件
            AtomicInteger size = new AtomicInteger();
            int maxSize = Integer.getInteger("orm.opt.in.maxsize", 500000);

            for (Row row : ds) {
                getFuzzQueryFilter(currOrgIds, supper, billStatusKey, isIgnoreStatus,
                        row, glBit, csBit, fuzzyBit);

                // Once more rows than the in-list limit have been read, the range filter for the
                // orgs is returned by itself, without the fast filters.
                if (size.getAndIncrement() > maxSize) {
                    return orgIds.size() == 1 ?
                            getSingleOrgDataUseRangFilter(orgIds.get(0), config)
                            : getMultiOrgBaseDataFilter(orgIds, isRemoveDup, config);
                }
            }

            // 查询组织可使用的位图
            Set<Integer> indexes = BaseDataUseRelQueryEngine.getAllUseBitByOrgIds(currOrgIds, entity);
            fuzzyBit.and(RoaringBitmap.bitmapOf(covertIntegerList2IntArr(indexes)));
            fuzzyBit.or(csBit);

            // De-duplication runs before global-share indexes are added, so global-share hits are
            // never replaced by a master index.
            if (isRemoveDup && !fuzzyBit.isEmpty()) {
                fuzzyBit = RoaringBitmap.bitmapOf(removeDuplicateData(fuzzyBit.toArray()));
            }

            fuzzyBit.or(glBit);
            return new QFilter("bitindex", "in", fuzzyBit.toArray());
        }
    }

    /**
     * Classifies one fast-filter hit into exactly one of the three bitmaps, or none, using the
     * same share and audit rules as executeQueryBaseData.
     */
    private void getFuzzQueryFilter(Set<Long> currOrgIds, Set<Long> supper,
                                    String billStatusKey, boolean isIgnoreStatus, Row row,
                                    RoaringBitmap glBit, RoaringBitmap csBit, RoaringBitmap fuzzBit) {
        boolean isTreeType = isTreeTypeBaseData(entity);
        int index = row.getInteger("bitindex");
        String strategy = row.getString("ctrlstrategy");
        boolean isAudit = isIgnoreStatus
                || BillStatus.C.name().equals(row.getString(billStatusKey));

        Long createOrgId = getLongDataFromDynamicObject(row.get("createorg"));
        boolean globalShare = "5".equals(strategy);
        // 是否全局共享
        if (globalShare) {
            // 是否忽略单据状态 ||是否本组织 ||已经审核
            if (isIgnoreStatus || currOrgIds.contains(createOrgId) || isAudit) {
                // A global-share hit is kept if it was created by one of the orgs or is audited,
                // since isAudit is true when status is ignored.
                glBit.add(index);
            }
        } else {
            // 是否特定共享
            if (!isTreeType && "6".equals(strategy)) {
                // 是否忽略单据状态且归属上级 ||是否本组织
                if (isIgnoreStatus && supper.contains(createOrgId)) {
                    csBit.add(index);
                } else if (!isIgnoreStatus) {
                    // 审核数据 当前组织
                    boolean isCuShareData = currOrgIds.contains(createOrgId)
                            // 审核状态 当前组织上级
                            || (isAudit && supper.contains(createOrgId));
                    if (isCuShareData) {
                        csBit.add(index);
                    }
                }
            } else {
                // Every other hit becomes a candidate that must pass the usage-bitmap intersection
                // in the caller.
                fuzzBit.add(index);
            }
        }
    }

}
