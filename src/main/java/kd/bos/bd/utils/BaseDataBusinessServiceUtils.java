/*
 * Locates the extension implementations that customize master data behaviour for an entity, using
 * ServiceLoader plus the BaseDataCtrlBusinessSPIParam annotation on each implementation. Two
 * schemes share this class. The generic path caches one sorted list per interface in
 * CACHED_SERVICES and filters it per entity. The business-service path fills per-template and
 * per-entity maps and picks a single winner. Implementations bind either to entity ids directly or
 * to template numbers, which are translated to metadata ids and matched against the entity's
 * inherit path, and at equal priority entity-bound implementations outrank template-bound ones.
 */
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.annotation.BaseDataCtrlBusinessSPIParam;
import kd.bos.bd.ext.AbstractBaseDataBusinessService;
import kd.bos.bd.ext.ChangeManageRightBusinessService;
import kd.bos.bd.ext.IAssignExtService;
import kd.bos.bd.ext.IBaseDataFieldRuleExtService;
import kd.bos.bd.ext.IBaseDataModelExtService;
import kd.bos.bd.ext.IBaseDataSubExtService;
import kd.bos.bd.ext.IBaseDataUseRangeExtService;
import kd.bos.bd.ext.IndividualizeBusinessService;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 主数据相关扩展接口调用统一入口,支持实体和模板
 *
 */
public class BaseDataBusinessServiceUtils {

    private static final Log LOGGER = LogFactory.getLog(BaseDataBusinessServiceUtils.class);
    private static final String BOS_ENTITY_META = "bos_entitymeta";
    private static final int DEFAULT_CAPACITY = 16;

    /** 变更管理权业务处理SPI加载类---模板 */
    private static final Map<String, List<AbstractBaseDataBusinessService>> CHANGE_MANAGE_RIGHT_TEMPLATE =
        new ConcurrentHashMap(DEFAULT_CAPACITY);
    /** 变更管理权业务处理SPI加载类---实体 */
    private static final Map<String, List<AbstractBaseDataBusinessService>> CHANGE_MANAGE_RIGHT_ENTITY =
        new ConcurrentHashMap(DEFAULT_CAPACITY);
    /** 提个性化新增业务处理SPI加载类---模板 */
    private static final Map<String, List<AbstractBaseDataBusinessService>> INDIVIDUALIZE_TEMPLATE =
        new ConcurrentHashMap(DEFAULT_CAPACITY);
    /** 提个性化新增业务处理SPI加载类---实体 */
    private static final Map<String, List<AbstractBaseDataBusinessService>> INDIVIDUALIZE_ENTITY =
        new ConcurrentHashMap(DEFAULT_CAPACITY);

    /**
     * Sorted ServiceLoader results keyed by extension interface, already reduced to annotated
     * implementations; each list is filled once per interface under the class lock and shared by
     * all entities.
     */
    private static final Map<Class<?>, List<?>> CACHED_SERVICES = new ConcurrentHashMap(DEFAULT_CAPACITY);
    /**
     * Maps a template number to its metadata id from bos_entitymeta. It is filled while services
     * load so that template SPIs can later be compared with the ids in an entity's inherit path.
     */
    private static final Map<String, String> TPL_NUM_ID_MAP = new ConcurrentHashMap(DEFAULT_CAPACITY);

    private BaseDataBusinessServiceUtils() {
    }

    public static boolean isEnableVersion(String entityId) {
        // Delegates to the highest ranked sub-extension for the entity, or to the interface's own
        // default behaviour when none applies.
        return getBaseDataSubExtService(entityId).isEnableVersion(entityId);
    }

    public static IBaseDataSubExtService getBaseDataSubExtService(String entity) {

        List<IBaseDataSubExtService> services = loadSortingService(entity, IBaseDataSubExtService.class);
        // The first element is the highest ranked match. With no match an empty anonymous
        // implementation is returned, so callers never get null and get the interface defaults.
        return services.isEmpty() ? new IBaseDataSubExtService() {} : services.get(0);
    }

    public static List<IBaseDataFieldRuleExtService> getFieldRuleExtService(String entity) {
        return loadSortingService(entity, IBaseDataFieldRuleExtService.class);
    }

    public static IBaseDataUseRangeExtService getBaseDataUseRangeExtService(String entityId) {

        List<IBaseDataUseRangeExtService> services = loadSortingService(entityId, IBaseDataUseRangeExtService.class);
        // Unlike the sub-extension lookup, this returns null when no implementation matches, so
        // callers must check.
        return services.isEmpty() ? null : services.get(0);
    }

    public static List<IBaseDataUseRangeExtService> getBaseDataUseRangeExtServices(String entity) {
        return loadSortingService(entity, IBaseDataUseRangeExtService.class);
    }

    /**
     * 模板SPI获取
     */
    public static List<IBaseDataModelExtService> getModelSupportExtService(String entity) {
        return loadSortingService(entity, IBaseDataModelExtService.class);
    }

    /**
     * 根据主数据实体获取指定类型扩展服务
     */
    public static <T> List<T> getExtService(String entity, Class<T> clazz) {
        return loadSortingService(entity, clazz);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> loadSortingService(String entity, Class<T> clazz) {

        // Starts from the per-interface cache, and the result keeps the cache's sort order, so
        // index 0 is always the best match for this entity.
        List<T> services = loadSortingServiceImpl(clazz);
        if (CollectionUtils.isEmpty(services)) {
            return services;
        }

        List<T> result = new ArrayList(services.size());
        // inheritPath is a comma separated list: "a,b" gives {a, b}, and a blank path gives an
        // empty set, so no template SPI can match.
        String inheritPath = EntityMetadataCache.getDataEntityType(entity).getInheritPath();
        // 实体继承路径集合，用于匹配模板SPI
        Set<String> inheritPaths = StringUtils.isBlank(inheritPath) ? Collections.emptySet()
            : Arrays.stream(inheritPath.split(",")).collect(Collectors.toSet());

        for (T service : services) {

            BaseDataCtrlBusinessSPIParam annotation =
                service.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);

            if (null == annotation) {
                // ignored
                continue;
            }

            // 模板SPI：判断模板ID与自身继承路径交集
            if (annotation.isTemplate()) {

                // Template numbers missing from TPL_NUM_ID_MAP map to null and are dropped, so a
                // template whose number was not found in bos_entitymeta never matches.
                Set<String> templateIds = Arrays.stream(annotation.templateNumbers())
                    .filter(StringUtils::isNotEmpty)
                    .map(TPL_NUM_ID_MAP::get)
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

                // Keeps only template ids that appear in the entity's inherit path; an SPI for
                // template ids {t1, t2} matches an entity whose path is "t2,x".
                templateIds.retainAll(inheritPaths);
                if (!templateIds.isEmpty()) {
                    result.add(service);
                }

                continue;
            }

            // 实体SPI：判断实体ID
            Set<String>
                entityIds = Arrays.stream(annotation.entityIds()).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
            // Entity SPIs match only on exact id equality; inheritance plays no part here.
            if (entityIds.contains(entity)) {
                result.add(service);
            }
        }

        return result;
    }

    private static <T> List<T> loadSortingServiceImpl(Class<T> clazz) {

        // Unsynchronized fast path. The second read inside the lock stops two threads from both
        // scanning and querying for the same interface.
        List<T> services = (List<T>) CACHED_SERVICES.get(clazz);
        if (null != services) {
            return services;
        }

        synchronized (BaseDataBusinessServiceUtils.class) {

            services = (List<T>) CACHED_SERVICES.get(clazz);
            if (null != services) {
                return services;
            }

            services = loadSortingService(clazz);
            // Stored only after TPL_NUM_ID_MAP has been filled during the scan, so a reader that
            // finds the cached list also finds the template ids it needs.
            CACHED_SERVICES.put(clazz, services);

            return services;
        }
    }

    private static <T> List<T> loadSortingService(Class<T> clazz) {

        // Scans every implementation of the interface once and keeps only those that declare at
        // least one non-empty template number or entity id. Unannotated ones are silently skipped
        // here, unlike in the business-service loader.
        List<T> services = new ArrayList(10);
        Set<String> tplNumbers = new HashSet(DEFAULT_CAPACITY);
        ServiceLoader<T> serviceLoader = ServiceLoader.load(clazz);

        for (T service : serviceLoader) {

            // 加载SPI注解参数，可能是模板SPI，或者是实体SPI
            BaseDataCtrlBusinessSPIParam annotation =
                service.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);

            if (null == annotation) {
                // ignored
                continue;
            }

            // 模板SPI：过滤 & 保存模板编码集合
            if (annotation.isTemplate()) {

                Set<String>
                    templateNumbers = Arrays.stream(annotation.templateNumbers())
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toSet());

                if (!templateNumbers.isEmpty()) {
                    services.add(service);
                    tplNumbers.addAll(templateNumbers);
                }

                continue;
            }

            // 实体SPI：保存
            Set<String>
                entityIds = Arrays.stream(annotation.entityIds()).filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

            if (!entityIds.isEmpty()) {
                services.add(service);
            }
        }

        // 转化模板编码 -> 模板ID, 保存查询结果集到 TPL_NUM_ID_MAP
        tplNumbers.removeAll(TPL_NUM_ID_MAP.keySet());
        // Numbers already resolved by an earlier scan were removed just above, so only new
        // template numbers are queried; numbers with no matching row stay unmapped.
        if (!tplNumbers.isEmpty()) {

            QFilter[] filter = new QFilter[] {new QFilter("number", "in", tplNumbers)};
            try (DataSet ds =
                QueryServiceHelper.queryDataSet(BaseDataBusinessServiceUtils.class.getName(),
                    BOS_ENTITY_META, "id, number", filter, "")) {
                // Each row maps its number to its id; if one number matches several rows, the id
                // read last is kept.
                ds.forEach(row -> TPL_NUM_ID_MAP.put(row.getString("number"), row.getString("id")));
            }
        }

        // 按order降序排序，order相同时实体SPI优先于模板SPI
        services.sort(BaseDataBusinessServiceUtils::sort);

        // The list is sorted once here and then reused unchanged for every entity filter.
        return services;
    }

    /**
     * Orders by annotation order descending, and at equal order puts an entity SPI ahead of a
     * template SPI. Orders 5 (template), 5 (entity) and 9 (entity) sort to 9, then 5 entity, then
     * 5 template. Every element reaching here carries the annotation, so the lookups are not null.
     */
    private static int sort(Object curr, Object next) {

        BaseDataCtrlBusinessSPIParam
            currAnnotation = curr.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
        BaseDataCtrlBusinessSPIParam
            nextAnnotation = next.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);

        int currPriority = currAnnotation.order();
        int nextPriority = nextAnnotation.order();

        if (currPriority == nextPriority) {

            if (!currAnnotation.isTemplate() && nextAnnotation.isTemplate()) {
                return -1;
            }

            if (currAnnotation.isTemplate() && !nextAnnotation.isTemplate()) {
                return 1;
            }

            return 0;
        }

        // A higher order sorts first: comparing 9 with 5 returns -1.
        return currPriority > nextPriority ? -1 : 1;
    }

    /**
     * 获取变更管理权业务处理SPI加载类
     */
    public static ChangeManageRightBusinessService getChangeManageRightService(String entityId) {

        // Each business service type has its own pair of maps. They persist across calls, so the
        // loader below scans only while one of them is still empty.
        Map<String, List<AbstractBaseDataBusinessService>> templateMap = CHANGE_MANAGE_RIGHT_TEMPLATE;
        Map<String, List<AbstractBaseDataBusinessService>> entityMap = CHANGE_MANAGE_RIGHT_ENTITY;
        loadBusinessSPI(ChangeManageRightBusinessService.class, templateMap, entityMap);

        ChangeManageRightBusinessService
                templateService = (ChangeManageRightBusinessService) getBusinessService(entityId,
                templateMap, entityMap);

        if (null == templateService) {
            // Falls back to an anonymous instance with the default behaviour when neither an
            // entity nor a template implementation applies.
            templateService = new ChangeManageRightBusinessService() {};
        }

        LOGGER.info("load implements of CancelAssignBusinessService CLASSNAME:" + templateService.getClass());
        return templateService;
    }

    /**
     * 获取提个性化新增业务处理SPI加载类
     */
    public static IndividualizeBusinessService getIndividualizeBusinessService(String entityId) {

        Map<String, List<AbstractBaseDataBusinessService>> templateMap = INDIVIDUALIZE_TEMPLATE;
        Map<String, List<AbstractBaseDataBusinessService>> entityMap = INDIVIDUALIZE_ENTITY;
        loadBusinessSPI(IndividualizeBusinessService.class, templateMap, entityMap);

        IndividualizeBusinessService
                templateService = (IndividualizeBusinessService) getBusinessService(entityId,
                templateMap, entityMap);

        if (null == templateService) {
            templateService = new IndividualizeBusinessService() {};
        }

        LOGGER.info("load implements of IndividualizeBusinessService CLASSNAME:" + templateService.getClass());
        return templateService;

    }

    /**
     * Uses the same ranking as the generic lookup and returns the top match, or null.
     */
    public static IAssignExtService getAssignExtService(String entityId) {

        List<IAssignExtService> services = loadSortingService(entityId, IAssignExtService.class);
        return services.isEmpty() ? null : services.get(0);
    }

    /**
     * 按照主数据模板以及实体分别加载SPI实现类
     *
     * @param clazz       SPI type
     * @param templateMap 模板SPI集合
     * @param entityMap   实体SPI集合
     */
    @SuppressWarnings("unchecked")
    private static synchronized void loadBusinessSPI(Class<? extends AbstractBaseDataBusinessService> clazz,
                                        Map<String, List<AbstractBaseDataBusinessService>> templateMap,
                                        Map<String, List<AbstractBaseDataBusinessService>> entityMap) {

        boolean templateIsEmpty = CollectionUtils.isEmpty(templateMap);
        boolean entityIsEmpty = CollectionUtils.isEmpty(entityMap);
        // Each map is filled only while it is empty, and once both contain entries the scan is
        // skipped. A map that already has entries is not touched, so the same implementation is
        // never added to it twice.
        if (!templateIsEmpty && !entityIsEmpty) {
            return;
        }

        ServiceLoader<?> serviceLoader = ServiceLoader.load(clazz);
        for (Object businessService : serviceLoader) {

            BaseDataCtrlBusinessSPIParam
                    annotation = businessService.getClass().getAnnotation(BaseDataCtrlBusinessSPIParam.class);
            // Unlike the generic scan, a missing annotation here aborts the whole load with a
            // business exception.
            if (null == annotation) {
                // 必须配置 @BaseDataCtrlBusinessSPIParam
                throw new KDBizException(String.format(
                        "Loading businessService exception: BaseDataCtrlBusinessSPIParam not found on %s.",
                        businessService.getClass()));
            }

            boolean isTemplate = annotation.isTemplate();

            // 加载模板SPI实现
            if (isTemplate && templateIsEmpty) {

                String[] templateNumbers = annotation.templateNumbers();
                List<String> paramNumbers =
                        Arrays.stream(templateNumbers).filter(StringUtils::isNotEmpty).collect(Collectors.toList());

                // Template numbers are resolved to metadata ids directly, and the service is
                // registered under each id found; numbers without a matching row register nothing.
                if (!CollectionUtils.isEmpty(paramNumbers)) {
                    QFilter idFilter = new QFilter("number", "in", paramNumbers);
                    DynamicObjectCollection
                            entityDoc = QueryServiceHelper.query(BOS_ENTITY_META, FieldPropUtils.getSelectField("id", "number"), new QFilter[]{idFilter});

                    entityDoc.stream().map(entity -> entity.getString("id"))
                            .forEach(templateNumber -> templateMap.computeIfAbsent(templateNumber, k -> new ArrayList(10))
                                    .add((AbstractBaseDataBusinessService) businessService));
                }

            }

            // 加载实体SPI实现
            if (!isTemplate && entityIsEmpty) {

                String[] entityIds = annotation.entityIds();
                // An implementation listing several entity ids is registered under each of them,
                // so one instance can serve many entities.
                Arrays.stream(entityIds).filter(StringUtils::isNotEmpty)
                        .forEach(entityID -> entityMap.computeIfAbsent(entityID, k -> new ArrayList(10))
                                .add((AbstractBaseDataBusinessService) businessService));

            }
        }
    }

    /**
     * 获取业务处理SPI实现类
     * 优先级比较：实体>模板
     */
    private static AbstractBaseDataBusinessService getBusinessService(String entityId,
                                                                      Map<String, List<AbstractBaseDataBusinessService>> templateMap,
                                                                      Map<String, List<AbstractBaseDataBusinessService>> entityMap) {

        // 实体SPI
        List<AbstractBaseDataBusinessService> serviceList = entityMap.get(entityId);
        // An entity-bound implementation always wins. Among several for the same entity, the
        // natural ordering of the service type decides which comes first.
        AbstractBaseDataBusinessService entityService = Optional.ofNullable(serviceList)
                .orElseGet(Collections::emptyList).stream()
                .sorted().findFirst().orElse(null);
        if (null != entityService) {
            return entityService;
        }

        // 模板SPI
        String inheritPath = EntityMetadataCache.getDataEntityType(entityId).getInheritPath();
        // Without an inherit path no template can apply, so null is returned and the caller
        // substitutes its default.
        if (StringUtils.isBlank(inheritPath)) {
            return null;
        }
        // Duplicate ids in the path are dropped so a template's services are not streamed twice.
        List<String> entityTemplates = Arrays.stream(inheritPath.split(","))
                .distinct()
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(entityTemplates)) {
            return null;
        }

        // All services registered for any template in the path are pooled, and the first by
        // natural ordering is returned, regardless of where its template sits in the path.
        return entityTemplates.stream()
                .filter(entityTemplate -> null != templateMap.get(entityTemplate))
                .map(templateMap::get)
                .flatMap(Collection::stream)
                .sorted().findFirst().orElse(null);
    }
}
