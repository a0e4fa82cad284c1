/*
 * Exports and imports the configuration records of four entities (bd_bddefctrlstrtgy,
 * bd_ctrlstgyfieldcfg, bd_basedataview and bd_bdctrlstrtgy), and answers field-rule queries built
 * from them. Export starts from bd_bddefctrlstrtgy primary keys and maps each record to its
 * basedataid value. Those values select the field configs and view records, and the view ids in
 * turn select the bd_bdctrlstrtgy rows. The result comes out as loaded objects, as JSON per
 * entity, or as insert SQL scripts. Import saves the same four entities in the same order inside
 * one transaction, replacing stored rows by primary key, and both directions require an admin user
 * and write an operation log on success. The field-rule methods read per-organization rules from
 * bd_bdctrlstrtgy, fall back to default rules in bd_ctrlstgyfieldcfg, and then let extension
 * services adjust the result.
 */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.pojo.FieldRule;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.sdk.annotation.SdkInternal;

/**
 * 管控策略配置信息 导入导出服务接口实现
 */
@SdkInternal
public class CtrlStrategyConfigService {
    private static final Log LOGGER = LogFactory.getLog(CtrlStrategyConfigService.class);
    /**
     * Resource project key passed to every ResManager and MultiLangEnumBridge lookup in this
     * class.
     */
    private static final String SYSTEM_TYPE = "bos-bd-business";
    /**
     * Read from loaded bd_bddefctrlstrtgy records; its values become the filter values for the
     * other three entities.
     */
    private static final String PROP_ENTITY_ID = "basedataid";
    /**
     * Filter property on bd_ctrlstgyfieldcfg and bd_basedataview, matched against the basedataid
     * values.
     */
    private static final String PROP_ENTITY = "basedata";
    private static final String PROP_ENTITY_VIEW = "basedataview";

    /**
     * Upper bound on keys per export call, enforced by validate: 500 keys pass and 501 are
     * rejected.
     */
    private static final int MAX_EXP = 500;


    /**
     * Returns a map from entity name to loaded records, filled in dependency order. If no loaded
     * record carries a basedataid, the map is empty; if no view matches, it stops before
     * bd_bdctrlstrtgy. In both cases no operation log is written.
     */
    public Map<String, Collection<DynamicObject>> exportStrategyConfig(Object[] configPks) {
        validate(configPks);
        Map<String, DynamicObject> defaultStrategyMap = selectDefaultCtrlStrategy(configPks);
        // Holds at most four entries, one per entity name.
        Map<String, Collection<DynamicObject>> json = new HashMap(4);
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            return json;
        }
        json.put("bd_bddefctrlstrtgy", defaultStrategyMap.values());
        // Both field configs and views are filtered by the basedataid values (the map keys), not
        // by the bd_bddefctrlstrtgy primary keys passed in.
        QFilter[] filters = new QFilter[]{new QFilter(PROP_ENTITY, "in", defaultStrategyMap.keySet())};
        Map<Object, DynamicObject> fieldConfigMap = BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg", filters);
        if (!CollectionUtils.isEmpty(fieldConfigMap)) {
            json.put("bd_ctrlstgyfieldcfg", fieldConfigMap.values());
        }
        Map<Object, DynamicObject> bdViewRel = selectBdViewRel(defaultStrategyMap.keySet());
        // bd_bdctrlstrtgy rows are reachable only through view ids, so with no views the export
        // ends here.
        if (CollectionUtils.isEmpty(bdViewRel)) {
            return json;
        }
        json.put("bd_basedataview", bdViewRel.values());
        // The keys of the view map are the view primary keys and serve as the filter values for
        // bd_bdctrlstrtgy.
        filters = new QFilter[]{new QFilter(PROP_BASE_DATA_VIEW, "in", bdViewRel.keySet())};
        Map<Object, DynamicObject> strategyEntityMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", filters);
        if (!CollectionUtils.isEmpty(strategyEntityMap)) {
            json.put("bd_bdctrlstrtgy", strategyEntityMap.values() );
        }
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("接口执行导出管控策略配置成功。", "CtrlStrategyConfigService_11", SYSTEM_TYPE);
        // Only the complete path reaches this log call; the early returns skip it.
        writOpLog("exp_json", opDes);
        return json;
    }

    /**
     * Walks the same entities as exportStrategyConfig, but serializes each set against its cached
     * metadata type, so importStrategyConfig can read the JSON back under the same keys. The
     * bd_ctrlstgyfieldcfg key is always put and holds null when no config matches; the import side
     * skips blank or null values.
     */
    public Map<String, String> exportStrategyConfigOnMap(Object[] configPks) {
        validate(configPks);
        Map<String, DynamicObject> defaultStrategyMap = selectDefaultCtrlStrategy(configPks);
        Map<String, String> json = new HashMap(4);
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            return json;
        }
        String configJson = this.conversionConfig(defaultStrategyMap, "bd_bddefctrlstrtgy");
        json.put("bd_bddefctrlstrtgy", configJson);
        String fieldJson = this.conversionCtrlFieldConfig(defaultStrategyMap.keySet());
        json.put("bd_ctrlstgyfieldcfg", fieldJson);
        Map<Object, DynamicObject> bdViewRel = selectBdViewRel(defaultStrategyMap.keySet());
        if (CollectionUtils.isEmpty(bdViewRel)) {
            return json;
        }
        String viewJson = this.conversionConfig(bdViewRel, "bd_basedataview");
        json.put("bd_basedataview", viewJson);
        String strategyJson = this.conversionCtrlStrategyEntity(bdViewRel.keySet());
        json.put("bd_bdctrlstrtgy", strategyJson);
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("接口执行导出JSON成功。", "CtrlStrategyConfigService_8", SYSTEM_TYPE);
        writOpLog("exp_json", opDes);
        return json;
    }

    /**
     * The admin check runs first, so a non-admin user gets the permission error even for empty
     * input. A null or empty array is rejected, and so is an array longer than MAX_EXP.
     */
    private void validate(Object[] configPks) {
        this.isAdminValidate();
        if (null == configPks || configPks.length == 0) {
            String msg = ResManager.loadKDString("请指定需要执行导出的数据。", "CtrlStrategyConfigService_2", SYSTEM_TYPE);
            throw new KDBizException(msg);
        } else if (configPks.length > MAX_EXP) {
            String msg = ResManager.loadKDString("一次性导出的数据不能大于500条。", "CtrlStrategyConfigService_9", SYSTEM_TYPE);
            throw new KDBizException(msg);
        }
    }

    /**
     * Uses the current user id from RequestContext and throws KDBizException with a localized
     * message when that user is not an admin.
     */
    private void isAdminValidate() {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            String msg = ResManager.loadKDString("当前用户不是管理员，不能执行该操作。", "CtrlStrategyConfigService_1", SYSTEM_TYPE);
            throw new KDBizException(msg);
        }
    }

    /**
     * Loads records by primary key with the type of a freshly created bd_bddefctrlstrtgy object
     * and keys them by basedataid. A reference object contributes its "id" string; any other value
     * contributes its toString. When two records share a basedataid, the later one in the loaded
     * array replaces the earlier.
     */
    private Map<String, DynamicObject> selectDefaultCtrlStrategy(Object[] configPks) {
        DynamicObjectType dt = ORM.create().newDynamicObject("bd_bddefctrlstrtgy").getDynamicObjectType();
        DynamicObject[] arr = BusinessDataServiceHelper.load(configPks,dt);
        Map<String, DynamicObject> entityStrategyMap = new HashMap(arr.length);
        for (DynamicObject strategy : arr) {
            Object entity = strategy.get(PROP_ENTITY_ID);
            // A record without basedataid cannot link to the other entities, so it is left out of
            // the map.
            if (StringUtils.isBlank(entity)) {
                continue;
            }
            if (entity instanceof DynamicObject) {
                String entityId = ((DynamicObject) entity).getString("id");
                entityStrategyMap.put(entityId, strategy);
            } else {
                entityStrategyMap.put(entity.toString(), strategy);
            }
        }
        return entityStrategyMap;
    }

    /**
     * Loads the field configs whose basedata is among the given ids and serializes them; returns
     * null when none match.
     */
    private String conversionCtrlFieldConfig(Collection<String> entities) {
        QFilter[] filters = new QFilter[]{new QFilter(PROP_ENTITY, "in", entities)};
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg", filters);
        return this.conversionConfig(configMap, "bd_ctrlstgyfieldcfg");
    }

    /**
     * Returns null on an empty map, which callers store as the JSON value. The type comes from the
     * metadata cache by entity name, not from the objects themselves.
     */
    private String conversionConfig(Map<?, DynamicObject> configMap, String entity) {
        if (CollectionUtils.isEmpty(configMap)) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        Object[] configs = configMap.values().toArray(new Object[0]);
        return DynamicObjectSerializeUtil.serialize(configs, type);
    }

    private static final String PROP_BASE_DATA_VIEW = "basedataview";

    /**
     * The returned map is keyed by view primary key, and callers reuse those keys as filter values
     * for bd_bdctrlstrtgy.
     */
    private Map<Object, DynamicObject> selectBdViewRel(Collection<String> entities) {
        QFilter[] filters = new QFilter[]{new QFilter(PROP_ENTITY, "in", entities)};
        return BusinessDataServiceHelper.loadFromCache("bd_basedataview", filters);
    }

    private String conversionCtrlStrategyEntity(Collection<Object> baseDataViewIds) {
        QFilter[] filters = new QFilter[]{new QFilter(PROP_BASE_DATA_VIEW, "in", baseDataViewIds)};
        Map<Object, DynamicObject> strategyEntityMap = BusinessDataServiceHelper.loadFromCache("bd_bdctrlstrtgy", filters);
        return this.conversionConfig(strategyEntityMap, "bd_bdctrlstrtgy");
    }

    /**
     * 执行导出 sql语句
     *
     * @param configPks 需要导出的默认管控策略id
     * @return 数据插入sql语句
     */
    public String exportStrategyConfigSql(Object[] configPks) {
        // One PreInsDataScriptBuilder is shared by every statement generated in this call.
        this.validate(configPks);
        List<String> scripts = new ArrayList(10);
        PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
        // These scripts are built from the raw primary keys through genWhereCondition, before any
        // basedataid mapping. If the mapping then turns out empty, the method returns an empty
        // string and discards them.
        List<String> defaultScripts = this.generateDefaultStrategySql(builder, Arrays.asList(configPks));
        scripts.addAll(defaultScripts);
        Map<String, DynamicObject> defaultStrategyMap = this.selectDefaultCtrlStrategy(configPks);
        if (CollectionUtils.isEmpty(defaultStrategyMap)) {
            return "";
        }
        // Field-config and view scripts filter on the fbasedataid column with the basedataid
        // values.
        List<String> fieldConfigSql = this.generateSql(defaultStrategyMap.keySet(), builder, "bd_ctrlstgyfieldcfg");
        scripts.addAll(fieldConfigSql);
        QFilter[] filters = new QFilter[]{new QFilter(PROP_ENTITY, "in", defaultStrategyMap.keySet())};
        // Only the view primary keys are needed here, for the bd_bdctrlstrtgy filter.
        List<Object> baseDataViewIds = QueryServiceHelper.queryPrimaryKeys("bd_basedataview", filters, (String) null, -1);
        if (CollectionUtils.isEmpty(baseDataViewIds)) {
            // With no views, the result is the default and field-config scripts joined by
            // newlines, and no log is written.
            return String.join("\n", scripts);
        }
        List<String> viewConfigSql = this.generateSql(defaultStrategyMap.keySet(), builder, "bd_basedataview");
        scripts.addAll(viewConfigSql);
        List<String> strategyEntitySql = this.generateStrategyEntitySql(baseDataViewIds, builder);
        scripts.addAll(strategyEntitySql);
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("接口执行导出SQL成功。", "CtrlStrategyConfigService_6", SYSTEM_TYPE);
        writOpLog("exp_sql", opDes);
        // Statements are separated by a single newline.
        return String.join("\n", scripts);
    }

    /**
     * Builds the filter from view ids; ids 1 and 2 give fbasedataviewid in ('1','2'). It then
     * generates the main, multilingual and nested entry scripts for bd_bdctrlstrtgy.
     */
    private List<String> generateStrategyEntitySql(Collection<Object> baseDataViewIds, PreInsDataScriptBuilder builder) {
        StringJoiner joiner = new StringJoiner("','", "fbasedataviewid in ('", "')");
        baseDataViewIds.forEach((e) -> {
            joiner.add(e.toString());
        });
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_bdctrlstrtgy");
        String where = joiner.toString();
        return this.generateStrategyEntitySql(type, builder, where, (String) null);
    }

    /**
     * 根据对象类型生成sql语句
     * @param type dt
     * @param builder scriptBuilder
     * @param where 执行条件
     * @param pkName pkName
     * @return sql list
     */
    private List<String> generateStrategyEntitySql(DynamicObjectType type, PreInsDataScriptBuilder builder, String where, String pkName) {
        // Recurses through the type: first the main table insert, then the first multilingual
        // table, then each entry type. pkName, when given, is placed first in the selected columns
        // so that child rows carry the parent key.
        List<String> scripts = new ArrayList(10);
        String entrySql = this.genInsertSqlScript(type, builder, where, pkName);
        if (StringUtils.isNotBlank(entrySql)) {
            scripts.add(entrySql);
        }
        this.genMultilingualSql(builder, where, type, scripts);
        // Only direct EntryProp properties are collected here; deeper entries are reached when the
        // recursion runs on each entry type.
        List<DynamicObjectType> entryTypes = this.getEntryTypes(type);
        if (!CollectionUtils.isEmpty(entryTypes)) {
            List<String> subEntrySql = this.genEntryInsertSqlScript(builder, where, type, entryTypes);
            scripts.addAll(subEntrySql);
        }
        return scripts;
    }

    private List<String> genEntryInsertSqlScript(PreInsDataScriptBuilder builder,
                                                 String where, DynamicObjectType type, List<DynamicObjectType> entryTypes) {
        //子对象的子对象是引用主表的值
        String pkName = type.getPrimaryKey().getAlias();
        where = pkName + " in (select " + pkName + " from " + type.getAlias() + " where " + where + ")";
        // The rewritten condition wraps the parent filter in a subquery on the parent table. For
        // alias T, key FID and filter fbasedataviewid in ('1') it becomes FID in (select FID from
        // T where fbasedataviewid in ('1')), and each deeper level wraps again.
        List<String> scripts = new ArrayList(10);
        for (DynamicObjectType entryDt : entryTypes) {
            // The parent key alias is passed as the custom column, so the entry table is read
            // through a column of that same name.
            List<String> entrySqlList = this.generateStrategyEntitySql(entryDt, builder, where, pkName);
            scripts.addAll(entrySqlList);
        }
        return scripts;
    }

    /**
     * Joins the ids inside a fixed prefix and suffix: ids A and B give fbasedataid in ('A','B').
     * Only the main table and its first multilingual table are scripted here, with no entry
     * tables.
     */
    private List<String> generateSql(Collection<String> entities, PreInsDataScriptBuilder builder, String entity) {
        StringJoiner joiner = new StringJoiner("", "fbasedataid in ('", "')");
        joiner.add(String.join("','", entities));
        String where = joiner.toString();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        String mainTableSql = this.genInsertSqlScript(type, builder, where, (String) null);
        List<String> scripts = new ArrayList(10);
        if (StringUtils.isNotBlank(mainTableSql)) {
            scripts.add(mainTableSql);
        }

        this.genMultilingualSql(builder, where, type, scripts);
        return scripts;
    }

    /**
     * The multilingual table has no basedata column, so the filter becomes a subquery over the
     * main table's primary key. That key alias is selected first so each language row keeps its
     * owner key. When the type has no locale property, nothing is added.
     */
    private void genMultilingualSql(PreInsDataScriptBuilder builder, String where, DynamicObjectType type, List<String> scripts) {
        DynamicObjectType dt = this.genMultilingualType(type);
        String multilingualTableSql;
        if (null != dt) {
            String pkName = type.getPrimaryKey().getAlias();
            where = pkName + " in (select " + pkName + " from " + type.getAlias() + " where " + where + ")";
            multilingualTableSql = this.genInsertSqlScript(dt, builder, where, pkName);
            if (StringUtils.isNotBlank(multilingualTableSql)) {
                scripts.add(multilingualTableSql);
            }
        }
    }

    /**
     * The condition from genWhereCondition names only the primary-key column.
     * genMultilingualTableSql also selects that column from the multilingual table, so the same
     * condition is used there without the subquery wrapping used elsewhere.
     */
    private List<String> generateDefaultStrategySql(PreInsDataScriptBuilder builder, Collection<?> pks) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bd_bddefctrlstrtgy");
        String where = this.genWhereCondition(pks, type.getPrimaryKey());
        List<String> scripts = new ArrayList(10);
        String mainTableSql = this.genInsertSqlScript(type, builder, where, (String) null);
        if (StringUtils.isNotBlank(mainTableSql)) {
            scripts.add(mainTableSql);
        }

        String multilingualTableSql = this.genMultilingualTableSql(type, builder, where);
        if (StringUtils.isNotBlank(multilingualTableSql)) {
            scripts.add(multilingualTableSql);
        }
        return scripts;
    }

    /**
     * Returns null when the type has no locale property, and callers skip blank results.
     */
    private String genMultilingualTableSql(DynamicObjectType type, PreInsDataScriptBuilder builder, String where) {
        DynamicObjectType dt = this.genMultilingualType(type);
        if (null == dt) {
            return null;
        }
        String pkName = type.getPrimaryKey().getAlias();
        return this.genInsertSqlScript(dt, builder, where, pkName);
    }

    /**
     * 获取第一个多语言字段对应的多语言表类型
     *
     * @param type DynamicObjectType
     * @return 多语言表类型，无多语言字段时为null
     */
    private DynamicObjectType genMultilingualType(DynamicObjectType type) {
        // Stops at the first DynamicLocaleProperty in property order; further locale properties
        // are not consulted.
        DataEntityPropertyCollection properties = type.getProperties();
        DynamicLocaleProperty mulProp = null;
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof DynamicLocaleProperty)) {
                continue;
            }
            mulProp = (DynamicLocaleProperty) property;
            break;
        }
        return null == mulProp ? null : mulProp.getDynamicCollectionItemPropertyType();
    }

    /**
     * Returns the item types of direct EntryProp properties, in property order, and an empty list
     * when there are none.
     */
    private List<DynamicObjectType> getEntryTypes(DynamicObjectType type) {
        DataEntityPropertyCollection properties = type.getProperties();
        List<DynamicObjectType> entryTypes = new ArrayList(properties.size());
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            entryTypes.add(((EntryProp) property).getDynamicCollectionItemPropertyType());
        }
        return entryTypes;
    }

    /**
     * 生成插入语句
     * @param type 对象
     * @param builder scriptBuilder
     * @param where where条件
     * @param customField customField
     * @return insert sql
     */
    private String genInsertSqlScript(DynamicObjectType type, PreInsDataScriptBuilder builder, String where, String customField) {
        // The LinkedHashSet keeps customField first and drops a repeated alias. For example,
        // customField FID plus property aliases FID and FNAME gives "FID,FNAME". Properties with a
        // blank alias or marked db-ignored have no column and are skipped.
        DataEntityPropertyCollection properties = type.getProperties();
        Set<String> selectFields = new LinkedHashSet(properties.size() + 1);
        if(!StringUtils.isBlank(customField)){
            selectFields.add(customField);
        }
        for (IDataEntityProperty property : properties) {
            String alias = property.getAlias();
            if (StringUtils.isBlank(alias) || property.isDbIgnore()) {
                continue;
            }
            selectFields.add(alias);
        }
        String fields = String.join(",", selectFields);
        Map<String, Object> sqlScript = builder.genInsertSQLScript(DBRoute.basedata, type.getAlias(), fields, where, null, null);
        // The builder returns a map, and only its "sql" entry is used; a null map yields null,
        // which callers skip.
        return null == sqlScript ? null : (String)sqlScript.get("sql");
    }

    /**
     * generate where condition
     *
     * @param pks    primary keys
     * @param pkProp main primary prop
     * @return where condition
     */
    private String genWhereCondition(Collection<?> pks, ISimpleProperty pkProp) {
        // Varchar keys are quoted with single quotes doubled, so keys x and a'b give fid in
        // ('x','a''b'). Long keys stay unquoted, as in fid in (1,2). An empty collection or any
        // other key type yields an empty string.
        String where = "";
        if (CollectionUtils.isEmpty(pks)) {
            return where;
        }
        String pkName = pkProp.getAlias();
        if (pkProp instanceof VarcharProp) {
            StringJoiner joiner = new StringJoiner("','", "('", "')");
            // 转义单引号，避免主键值破坏sql语句
            pks.forEach((e) -> {
                joiner.add(e.toString().replace("'", "''"));
            });
            where = pkName + " in " + joiner.toString();
        } else if (pkProp instanceof LongProp) {
            StringJoiner joiner = new StringJoiner(",", "(", ")");
            pks.forEach((e) -> {
                joiner.add(String.valueOf(Long.parseLong(e.toString().trim())));
            });
            where = pkName + " in " + joiner.toString();
        }
        return where;
    }


    /**
     * 导入管控策略配置信息
     *
     * @param config 各实体对应的配置数据
     */
    public void importStrategyObjConfig(Map<String, Collection<DynamicObject>> config) {
        // Saves in a fixed order, using the keys that exportStrategyConfig produces, so its result
        // can be passed straight back. A missing key gives a null collection, which saveImportData
        // skips. The collections passed in are drained, because saveImportData removes each record
        // as it clones it.
        this.isAdminValidate();
        // All four saves run under this one handle, which is closed in the finally block.
        TXHandle tx = TX.required();
        Throwable error = null;

        try {
            try {
                Collection<DynamicObject> strategies = config.get("bd_bddefctrlstrtgy");
                this.saveImportData(strategies,"bd_bddefctrlstrtgy");
                Collection<DynamicObject> fields = config.get("bd_ctrlstgyfieldcfg");
                this.saveImportData(fields, "bd_ctrlstgyfieldcfg");
                Collection<DynamicObject> views = config.get("bd_basedataview");
                this.saveImportData(views, "bd_basedataview");
                Collection<DynamicObject> strategyEntities = config.get("bd_bdctrlstrtgy");
                this.saveImportData(strategyEntities, "bd_bdctrlstrtgy");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge("接口执行导入管控配置成功。", "CtrlStrategyConfigService_13", SYSTEM_TYPE);
                this.writOpLog("imp_json", opDes);
            } catch (Exception ex) {
                // Marks the transaction for rollback before rethrowing, so a failure in a later
                // entity also undoes the earlier saves under this handle.
                tx.markRollback();
                LOGGER.error("导入管控策略配置信息失败.", ex);
                String msg = ResManager.loadKDString("导入管控策略配置信息失败，请检查数据。", "CtrlStrategyConfigService_0", SYSTEM_TYPE);
                throw new KDBizException(ex, new ErrorCode("", msg), new Object[0]);
            }
        } catch (Throwable t) {
            // Keeps the failure so that an exception from close is attached as suppressed instead
            // of replacing it.
            error = t;
            throw t;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * 导入管控策略配置信息
     *
     * @param config json
     */
    public void importStrategyConfig(Map<String, String> config) {
        // JSON form of importStrategyObjConfig. Each string is deserialized against the cached
        // type of its entity, and null or blank strings are skipped; rollback and close follow the
        // same path.
        this.isAdminValidate();
        TXHandle tx = TX.required();
        Throwable error = null;
        try {
            try {
                String configJson = config.get("bd_bddefctrlstrtgy");
                this.saveImportData(configJson,"bd_bddefctrlstrtgy");
                String fieldJson = config.get("bd_ctrlstgyfieldcfg");
                this.saveImportData(fieldJson, "bd_ctrlstgyfieldcfg");
                String viewJson = config.get("bd_basedataview");
                this.saveImportData(viewJson, "bd_basedataview");
                String strategyJson = config.get("bd_bdctrlstrtgy");
                this.saveImportData(strategyJson, "bd_bdctrlstrtgy");
                MultiLangEnumBridge opDes = new MultiLangEnumBridge("接口执行导入JSON成功。", "CtrlStrategyConfigService_4", SYSTEM_TYPE);
                this.writOpLog("imp_json", opDes);
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error("导入管控策略配置信息失败.", ex);
                String msg = ResManager.loadKDString("导入管控策略配置信息失败，请检查数据。", "CtrlStrategyConfigService_0", SYSTEM_TYPE);
                throw new KDBizException(ex, new ErrorCode("", msg), new Object[0]);
            }
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Turns the JSON into records, or an empty list for blank input, and hands them to the
     * collection overload.
     */
    private void saveImportData(String configJson, String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> configs = this.deserialize(configJson, type);
        this.saveImportData(configs,entity);
    }

    /**
     * Replaces stored rows by primary key. Each record is cloned, given the source primary key,
     * and given the source entry keys through resetEntryPkValue. The rows with those keys are then
     * deleted and the clones saved, so re-importing overwrites rather than duplicates. The isEmpty
     * return keeps the immutable empty list from deserialize away from iterator.remove.
     */
    private void saveImportData(Collection<DynamicObject> configs, String entity) {
        if (CollectionUtils.isEmpty(configs)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> dataIds = new ArrayList(configs.size());
        List<DynamicObject> clones = new ArrayList(configs.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        String pkName = type.getPrimaryKey().getName();
        Iterator<DynamicObject> iterator = configs.iterator();
        while(iterator.hasNext()){
            DynamicObject config = iterator.next();
            DynamicObject clone = (DynamicObject)cloneUtils.clone(config);
            Object pk = config.getPkValue();
            clone.set(pkName, pk);
            dataIds.add(pk);
            this.resetEntryPkValue(config, clone, type);
            clones.add(clone);
            // Removes each record from the caller's collection once its clone is ready.
            iterator.remove();
        }
        // Delete runs before save because the clones reuse the same primary keys.
        DeleteServiceHelper.delete(type, dataIds.toArray());
        SaveServiceHelper.save(clones.toArray(new DynamicObject[0]));
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entity);
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        // Clears this entity type's cache, so later loadFromCache reads see the imported rows.
        cacheManager.removeByDt();
    }

    /**
     * Handles only locale and entry collections, including those that
     * getCollectionProperties(true) reports. It pairs the source and clone collections under the
     * same property name and skips a pair when either side is empty.
     */
    private void resetEntryPkValue(DynamicObject config, DynamicObject clone, DynamicObjectType type) {
        List<ICollectionProperty> collectionProperties = type.getProperties().getCollectionProperties(true);
        if (CollectionUtils.isEmpty(collectionProperties)) {
            return;
        }
        for (Object entryProp : collectionProperties) {
            if (!(entryProp instanceof DynamicLocaleProperty) && !(entryProp instanceof EntryProp)) {
                continue;
            }
            DynamicCollectionProperty prop  = (DynamicCollectionProperty) entryProp;
            String propName = prop.getName();
            DynamicObjectCollection entryCloneColl = clone.getDynamicObjectCollection(propName);
            DynamicObjectCollection entryColl = config.getDynamicObjectCollection(propName);
            if (CollectionUtils.isEmpty(entryColl) || CollectionUtils.isEmpty(entryCloneColl)) {
                continue;
            }
            this.setEntryPkValue(entryCloneColl, entryColl, prop.getDynamicCollectionItemPropertyType());
        }
    }

    private void setEntryPkValue(DynamicObjectCollection cloneColl, DynamicObjectCollection coll, DynamicObjectType type) {
        String pkName = type.getPrimaryKey().getName();
        // Rows are paired by position, and pairing stops at the shorter collection. Recursing with
        // the item type carries keys into nested collections.
        for (int i = 0; i < coll.size() && i < cloneColl.size(); ++i) {
            DynamicObject config = (DynamicObject)coll.get(i);
            DynamicObject clone = (DynamicObject)cloneColl.get(i);
            clone.set(pkName, config.getPkValue());
            this.resetEntryPkValue(config, clone, type);
        }
    }

    /**
     * Blank input gives an immutable empty list; otherwise each deserialized element is cast to
     * DynamicObject in order.
     */
    private List<DynamicObject> deserialize(String configJson, DynamicObjectType type) {
        if (StringUtils.isBlank(configJson)) {
            return Collections.emptyList();
        } else {
            Object[] deserialize = DynamicObjectSerializeUtil.deserialize(configJson, type);
            List<DynamicObject> configs = new ArrayList(deserialize.length);
            Object[] values = deserialize;
            int length = deserialize.length;
            for (int i = 0; i < length; ++i) {
                Object v = values[i];
                configs.add((DynamicObject) v);
            }

            return configs;
        }
    }

    /**
     * 写操作日志
     *
     * @param opKey 操作标识
     * @param opDes 操作描述
     */
    private void writOpLog(String opKey, MultiLangEnumBridge opDes) {
        // The business object is always bd_bddefctrlstrtgy, whichever entities were touched. The
        // operation name is resolved from opKey (exp_json, exp_sql or imp_json), and both client
        // name and client type come from getClient.
        RequestContext context = RequestContext.get();
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(context.getCurrUserId());
        appLogInfo.setOrgID(context.getOrgId());
        appLogInfo.setLanguage(context.getLang().name());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setOpName(opKey, BaseDataCommon.getOpName("bd_bddefctrlstrtgy", opKey));
        appLogInfo.setOpDesc(opDes, new String[0]);
        appLogInfo.setBizObjID("bd_bddefctrlstrtgy");
        appLogInfo.setBizAppID(EntityMetadataCache.getBizAppNumber("bd_bddefctrlstrtgy"));
        appLogInfo.setAccountId(context.getAccountId());
        appLogInfo.setTenantId(context.getTenantId());
        appLogInfo.setClientName(context.getClient());
        appLogInfo.setClientIP(context.getLoginIP());
        appLogInfo.setClientType(context.getClient());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * Looks up the view of the entity, then reads the bd_bdctrlstrtgy field rules whose entry
     * createorg equals orgId. A missing view or no matching rows falls back to
     * getDefaultFieldRule.
     */
    public BaseDataFieldRuleDTO getFieldRule(final String entity, final Long orgId) {
        QFilter[] filters = {new QFilter(PROP_ENTITY, "=", entity)};
        DynamicObject entityBdView = ORM.create().queryOne("bd_basedataview", "id", filters);
        if (entityBdView == null) {
            return this.getDefaultFieldRule(entity, orgId);
        }
        filters = new QFilter[]{new QFilter("basedataview", "=", entityBdView.getString("id")),new QFilter("entryentity.createorg", "=", orgId)};
        String selectFields ="entryentity.subentry_fieldstrtgy.fieldnumber, entryentity.subentry_fieldstrtgy.isallowshare, " +
                "entryentity.subentry_fieldstrtgy.isallowupdate";
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_bdctrlstrtgy", selectFields, filters);
        if (CollectionUtils.isEmpty(collection)) {
            return this.getDefaultFieldRule(entity, orgId);
        }
        // Computed only once org rules exist, to decide which fields also get a "_tag" entry.
        Set<String> allLargeFields = getAllLargeFields(entity);
        BaseDataFieldRuleDTO dto = new BaseDataFieldRuleDTO(entity);
        for (DynamicObject data : collection) {
            String field = data.getString("entryentity.subentry_fieldstrtgy.fieldnumber");
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            boolean allowShare = data.getBoolean("entryentity.subentry_fieldstrtgy.isallowshare");
            dto.putShare(field, allowShare);
            // Update is granted only together with share: share false and update true give update
            // false.
            dto.putUpdate(field, allowShare && data.getBoolean("entryentity.subentry_fieldstrtgy.isallowupdate"));
            // A large-text field such as desc also gets desc_tag with the same share and update
            // values.
            if(allLargeFields.contains(field)){
                dto.putShare(field + "_tag", allowShare);
                dto.putUpdate(field + "_tag", allowShare && data.getBoolean("entryentity.subentry_fieldstrtgy.isallowupdate"));
            }
        }
        // Marked before the extensions run; fieldRuleExt may clear it again.
        dto.setExistRule(true);
        fieldRuleExt(entity, orgId, dto);
        return dto.build();
    }

    /* fetch all large prop */
    private Set<String> getAllLargeFields(String entity) {
        // Scans every entity of the main type. A header-level large-text field adds its name; an
        // entry-level one adds its name, its "entry.field" form, and the findParentKey result when
        // that is not null.
        Set<String> allLargeFields = new HashSet<>(10);
        Map<String, EntityType> entityTypeMap = EntityMetadataCache.getDataEntityType(entity).getAllEntities();
        for(EntityType entityType : entityTypeMap.values()){
            Map<String, IDataEntityProperty>  entityPropertyMap = entityType.getFields();
            for(IDataEntityProperty entityProp : entityPropertyMap.values()){
                if(entityProp instanceof LargeTextProp && !(entityProp.getParent() instanceof EntryType)){
                    allLargeFields.add(entityProp.getName());
                }
                if (entityProp instanceof LargeTextProp && entityProp.getParent() instanceof EntryType) {
                //分录中的大文本字段，同时记录带分录前缀的字段名
                    IDataEntityType parentType = entityProp.getParent();
                    allLargeFields.add(entityProp.getName());
                    allLargeFields.add(parentType.getName() + "." + entityProp.getName());
                    String parentKey = this.findParentKey(parentType, null);
                    if(null != parentKey){
                        allLargeFields.add(parentKey);
                    }
                }
            }
        }
        return allLargeFields;
    }

    /**
     * When the argument is a LargeTextProp whose parent is an EntryType, appends "parent.name" and
     * recurses into the parent. Returns the built text, or null when nothing was appended.
     */
    private String findParentKey(IDataEntityType entityProp, StringBuilder parentKeyBuilder) {
        if (null == parentKeyBuilder) {
            parentKeyBuilder = new StringBuilder();
        }
        if (entityProp instanceof LargeTextProp && entityProp.getParent() instanceof EntryType) {
            IDataEntityType parentProp = entityProp.getParent();
            String parentKey = parentProp.getName();
            String key = entityProp.getName();
            parentKeyBuilder.append(parentKey).append(".").append(key);
            this.findParentKey(parentProp, parentKeyBuilder);
        }
        if (parentKeyBuilder.length() > 0) {
            return parentKeyBuilder.toString();
        }
        return null;
    }

    /**
     * Reads the bd_ctrlstgyfieldcfg rows of the entity that have defaultrule true. existRule is
     * set, and large fields looked up, only when the data set has rows; otherwise the empty set
     * means no "_tag" keys. The extensions run even when no rule was found.
     */
    private BaseDataFieldRuleDTO getDefaultFieldRule(String entity, Long orgId) {
        BaseDataFieldRuleDTO dto = new BaseDataFieldRuleDTO(entity);
        QFilter[] filters = {new QFilter("basedata", "=", entity),new QFilter("defaultrule", "=", Boolean.TRUE)};
        List<String> fields = Arrays.asList("number", "isallowupdate", "isallowshare");
        String selectFields = String.join(String.valueOf(','), fields);
        // try-with-resources closes the DataSet even when reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_ctrlstgyfieldcfg", selectFields, filters, "", -1)) {
            Set<String> allLargeFields = Collections.emptySet();
            if (!ds.isEmpty()) {
                dto.setExistRule(true);
                allLargeFields = getAllLargeFields(entity);
            }
            for(Row row : ds){
                String field = row.getString("number");
                if (StringUtils.isEmpty(field)) {
                    continue;
                }
                boolean allowShare = row.getBoolean("isallowshare");
                dto.putShare(field, allowShare);
                // Update again requires share, as in the org-level rules.
                dto.putUpdate(field, allowShare && row.getBoolean("isallowupdate"));
                if (allLargeFields.contains(field)) {
                    dto.putShare(field + "_tag", allowShare);
                    dto.putUpdate(field + "_tag", allowShare && row.getBoolean("isallowupdate"));
                }
            }
        }
        fieldRuleExt(entity, orgId, dto);
        return dto.build();
    }

    /**
     * Each extension service receives the share and update maps and can change them in place.
     * Tracing tags are added only when the span is realtime.
     */
    private void fieldRuleExt(String entity, Long orgId, BaseDataFieldRuleDTO dto) {
        BaseDataBusinessServiceUtils.getFieldRuleExtService(entity).forEach(service -> {
            try (EntityTraceSpan span = EntityTracer.create("CtrlStrategyConfigService", "fieldRuleExt")) {
                if (span.isRealtime()) {
                    span.addLocaleTag("entityId", entity);
                    span.addLocaleTag("orgId", orgId);
                    span.addLocaleTag("IBaseDataFieldRuleExtService", service.getClass());
                }
                service.handleFieldRule(entity, orgId, dto.getShare(), dto.getUpdate());
            }
        });
        List<String> updateFields = new ArrayList<>(Arrays.asList("bitindex", "srcindex", "sourcedata", "id", "createorg", "srccreateorg"));
        // These six fields are always removed from the update map, whatever the rules or
        // extensions set.
        updateFields.forEach(dto.getUpdate()::remove);
        // If a rule existed but nothing updatable remains, the rule is treated as absent. For
        // example, a rule covering only "id" ends up with an empty update map and existRule false.
        if (dto.isExistRule() && dto.getUpdate().isEmpty()) {
            dto.setExistRule(false);
            LOGGER.warn("大事件，业务扩展把规则删除了...");
        }
    }


    /**
     * 查询基础资料默认管控字段规则
     *
     * @param entity 基础资料实体
     * @return 管控字段规则
     */
    public List<FieldRule> getDefaultFieldRule(String entity) {
        // Default rules ordered by id, with each rule's id copied from its row.
        Consumer<List<QFilter>> consumer = filters -> filters.add(new QFilter("defaultrule", "=", Boolean.TRUE));
        return getFieldRule(entity, consumer,(rule,row) -> rule.setId(row.getLong("id")),()->"id");
    }
    /**
     * 查询基础资料管控字段数据 预置的
     *
     * @param entity 基础资料实体
     * @return 管控字段规则
     */
    public List<FieldRule> getPresetFieldRule(String entity) {
        // Non-default rules with no ordering; ids are not set on the results.
        Consumer<List<QFilter>> consumer = filters -> filters.add(new QFilter("defaultrule", "!=", Boolean.TRUE));
        return getFieldRule(entity, consumer,(rule,row) -> {},()->"");
    }

    /**
     * Reads the detail rows of one entry directly from T_BD_CtrlStgyFieldDtl in fseq order. Share
     * and update are stored as "1" flags, and update again requires share.
     */
    public List<FieldRule> getOrgFieldRuleByEntryId(String entity, Long entryId) {
        List<FieldRule> rules = new ArrayList<>(10);
        Map<String, String> fieldNameMap = getFieldNameMap(entity);
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        SqlBuilder builder = new SqlBuilder();
        builder.append("select fdetailId as id, ffieldnumber as number, fisallowshare as isallowshare, " +
                        "fisallowupdate as isallowupdate from T_BD_CtrlStgyFieldDtl where", new Object[0])
                .append("FENTRYID = ?", entryId)
                .append(" order by fseq asc", new Object[0]);
        try(DataSet ds = DB.queryDataSet(this.getClass().getName(),
                DBRoute.basedata,builder)){
            for (Row row: ds){
                String field = row.getString("number");
                boolean share = "1".equals(row.getString("isallowshare"));
                boolean update = share && "1".equals(row.getString("isallowupdate"));
                String showName = fieldNameMap.get(field);
                // Display name fallback runs from the field-config name, to the property display
                // name, to the field number itself. A field "x" found in neither place shows as
                // "x".
                if (StringUtils.isBlank(showName)) {
                    showName = getPropName(field, dt, field).getLocaleValue();
                }
                FieldRule rule = new FieldRule(field, showName, entity, share, update);
                rule.setId(row.getLong("id"));
                rules.add(rule);
            }
        }
        return rules;
    }


    /**
     * Maps field number to the string form of its name for the entity's field configs, and returns
     * an empty map when none exist. With duplicate numbers, the last loaded config wins.
     */
    public Map<String, String> getFieldNameMap(String entity) {
        Map<String, String> fieldNameMap = new HashMap<>(16);
        QFilter[] filters = {new QFilter(PROP_ENTITY, "=", entity)};
        Map<Object, DynamicObject> dots = BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg", "name ,number", filters);
        if(null == dots || dots.size() == 0){
            return fieldNameMap;
        }
        for(DynamicObject dot : dots.values()){
            fieldNameMap.put(dot.getString("number"), dot.getString("name"));
        }
        return fieldNameMap;
    }

    /**
     * Shared query template. The base filter is basedata equal to entity; filterConsumer appends
     * more filters, order supplies the order-by, and consumer can copy extra row data onto each
     * rule. Rows with an empty number are skipped.
     */
    private List<FieldRule> getFieldRule(String entity, Consumer<List<QFilter>> filterConsumer, BiConsumer<FieldRule,DynamicObject> consumer, Supplier<String> order) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(PROP_ENTITY, "=", entity));
        filterConsumer.accept(filters);
        List<String> fields = Arrays.asList("id", "number", "name", "isallowupdate", "isallowshare");
        String selectFields = String.join(String.valueOf(','), fields);
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_ctrlstgyfieldcfg", selectFields, filters.toArray(new QFilter[0]),order.get());
        List<FieldRule> rules = new ArrayList<>(10);
        for (DynamicObject r : collection) {
            String number = r.getString("number");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            String name = r.getString("name");
            boolean allowShare = r.getBoolean("isallowshare");
            boolean allowModify = allowShare && r.getBoolean("isallowupdate");
            FieldRule rule = new FieldRule(number, name, entity, allowShare, allowModify);
            consumer.accept(rule,r);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * Rejects rules naming any field that getUnConfigRuleFields reports, listing those fields in
     * the message. A null list is treated as empty, which deletes every stored default rule of the
     * entity.
     */
    public void saveDefFieldRule(String entity, List<FieldRule> rules) {
        if (!CollectionUtils.isEmpty(rules)) {
            Set<String> unConfigRuleFields = getUnConfigRuleFields(entity);
            // retainAll narrows the returned set to the fields the request actually names.
            unConfigRuleFields.retainAll(rules.stream().map(FieldRule::getNumber).collect(Collectors.toSet()));
            if (!unConfigRuleFields.isEmpty()) {
                throw new KDBizException(ResManager.getKDString("CtrlStrategyConfigService_12", SYSTEM_TYPE, String.join(", ", unConfigRuleFields)));
            }
        } else if (null == rules) {
            rules = Collections.emptyList();
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        QFilter[] filters = {new QFilter("basedata", "=", entity),new QFilter("defaultrule", "=", Boolean.TRUE)};
        Map<Object, DynamicObject> fieldRuleMap = BusinessDataServiceHelper.loadFromCache("bd_ctrlstgyfieldcfg",filters);
        Map<String, DynamicObject> ruleMap = new HashMap<>(fieldRuleMap.size());
        // Stored default rules are indexed by number so that incoming rules update them in place.
        // For example, stored a and b with incoming a and c update a, create c and delete b.
        fieldRuleMap.values().forEach(r->ruleMap.put(r.getString("number"),r));
        List<DynamicObject> ruleList = new ArrayList<>(fieldRuleMap.size());
        for (FieldRule row : rules) {
            DynamicObject rule = ruleMap.remove(row.getNumber());
            if (null == rule) {
                rule = BusinessDataServiceHelper.newDynamicObject("bd_ctrlstgyfieldcfg");
            }
            ruleList.add(buildFieldRule(row, rule, dt));
        }
        // Saves new and updated rules first; the stored rules not matched by any incoming number
        // are deleted afterwards.
        SaveServiceHelper.save(ruleList.toArray(new DynamicObject[0]));
        if(ruleMap.isEmpty()){
            return;
        }
        Object[] pks = ruleMap.values().stream().map(DataEntityBase::getPkValue).toArray();
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bd_ctrlstgyfieldcfg"), pks);
    }

    /**
     * Fills a new or reused config row from the rule. Each row is marked as a default rule and
     * bound to the entity name.
     */
    private DynamicObject buildFieldRule(FieldRule row, DynamicObject rule, MainEntityType dt) {
        rule.set("number", row.getNumber());
        LocaleString name = getPropName(row.getNumber(), dt,row.getShowName());
        rule.set("name", name);
        rule.set("isallowupdate", row.isModify());
        rule.set("isallowshare", row.isShare());
        rule.set("defaultrule", Boolean.TRUE);
        rule.set("basedata", dt.getName());
        return rule;
    }

    /**
     * Uses the property's display name; falls back to defaultName when the property is missing or
     * has no display name.
     */
    private LocaleString getPropName(String prop, MainEntityType dt, String defaultName) {
        DynamicProperty property = dt.getProperty(prop);
        if (null != property) {
            LocaleString name = property.getDisplayName();
            return null == name ? new LocaleString(defaultName) : name;
        } else {
            return new LocaleString(defaultName);
        }
    }

    public Set<String> getUnConfigRuleFields(String entity) {
        return BaseDataFieldRuleDTO.getUnConfigRuleFields(entity);
    }

    /**
     * 获取控制策略配置的分录&唯一性预警字段
     * @param entity 基础资料
     * @return map
     */
    public Map<String, String> getEntryUniqueFieldConfig(String entity) {
        // Maps entry key to unique-check field from the bd_bddefctrlstrtgy record of the entity. A
        // blank entity gives an immutable empty map. Every configured unique field must exist on
        // its entry of the entity, otherwise it throws; configured keys that match no entity of
        // the type are returned unchecked.
        if(StringUtils.isBlank(entity)){
            return Collections.emptyMap();
        }
        QFilter[] filters = {new QFilter("basedataid", "=", entity)};
        String selectFields = "entryentity.entrypronumber, entryentity.uniquepronumber";
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy",selectFields, filters);
        Map<String, String > entry2UniqueMap = new HashMap<>(1);
        if (null != config){
            DynamicObjectCollection collection = config.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : collection){
                entry2UniqueMap.put(entry.getString("entrypronumber"), entry.getString("uniquepronumber"));
            }
        }
        if(!entry2UniqueMap.isEmpty()){
            MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            Map<String,EntityType> allEntities = dt.getAllEntities();
            for(Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
                String entryKey = entry.getKey();
                String uniqueProp = entry2UniqueMap.get(entryKey);
                if(null != uniqueProp && null == entry.getValue().getProperty(uniqueProp)){
                    LocaleString displayName = entry.getValue().getDisplayName();
                    String entryName = null == displayName ? entryKey : displayName.toString();
                    // The message uses the entry's display name, or the entry key when that is
                    // missing or blank.
                    if (StringUtils.isBlank(entryName)) entryName = entryKey;
                    throw new KDBizException(ResManager.getKDString("CtrlStrategyConfigService_14", SYSTEM_TYPE,  entryName, uniqueProp));
                }
            }
        }
        return entry2UniqueMap;
    }

    /**
     * Returns false for a blank entity or when no bd_bddefctrlstrtgy record matches; otherwise
     * returns the record's entryruleenable flag.
     */
    public boolean isEnableEntryFieldRuleControl(String entity) {
        if(StringUtils.isNotBlank(entity)){
            QFilter[] filters = {new QFilter("basedataid", "=", entity)};
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy","entryruleenable", filters);
            return null != config && config.getBoolean("entryruleenable");
        }
        return false;
    }
}
