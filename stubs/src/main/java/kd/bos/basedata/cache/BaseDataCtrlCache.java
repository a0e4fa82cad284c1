/*
 * Stand-in for the host platform: the base-data control facts kept in the control caches
 * (BaseDataCtrlCacheMrg): an entity's control plug-in class, whether it holds global-share data
 * and which orgs created such data, whether an org has use-range data, and the cached data
 * filters, keyed entity + org id.
 */
package kd.bos.basedata.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;

public final class BaseDataCtrlCache {

    private static final int DAY = 24 * 60 * 60;

    private BaseDataCtrlCache() {
    }

    public static String getBaseDataCtrlPlugin(String entity) {
        return BaseDataCtrlCacheMrg.getCache(BaseDataCtrlCacheMrg.type("plugin"), entity);
    }

    public static void updateBaseDataCtrlPlugin(String entity, String plugin) {
        BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.type("plugin"), entity, plugin, DAY);
    }

    /** Null when the cache does not know. */
    public static Boolean hasGlobalShareData(String entity) {
        String value = BaseDataCtrlCacheMrg.getCache(BaseDataCtrlCacheMrg.getType4HasGlobalShareData(), entity);
        return value == null ? null : Boolean.valueOf(value);
    }

    public static void cleanHasGlobalShareData(String entity) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4HasGlobalShareData(), entity);
    }

    public static List<Long> getGlobalShareDataCreateOrg(String entity) {
        String value = BaseDataCtrlCacheMrg.getCache(BaseDataCtrlCacheMrg.type("globalsharecreateorg"), entity);
        List<Long> orgIds = new ArrayList<>();
        if (StringUtils.isNotBlank(value)) {
            for (String orgId : value.split(",")) {
                orgIds.add(Long.valueOf(orgId));
            }
        }
        return orgIds;
    }

    /** Adds the orgs to the entity's cached creators of global-share data. */
    public static void updateGlobalShareDataCreateOrg(String entity, List<Long> createOrgIds) {
        Set<Long> orgIds = new LinkedHashSet<>(getGlobalShareDataCreateOrg(entity));
        orgIds.addAll(createOrgIds);
        BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.type("globalsharecreateorg"), entity,
                orgIds.stream().map(String::valueOf).collect(Collectors.joining(",")), DAY);
    }

    public static void updateIsHasBaseDataUseRange(String entity, Long orgId, Boolean hasUseRange) {
        BaseDataCtrlCacheMrg.putCache(BaseDataCtrlCacheMrg.type("userange"), entity + "#" + orgId,
                String.valueOf(hasUseRange), DAY);
    }

    public static void updateIsHasBaseDataUseRangeBatch(String entity, Map<Long, Boolean> hasUseRange) {
        hasUseRange.forEach((orgId, has) -> updateIsHasBaseDataUseRange(entity, orgId, has));
    }

    public static void clearBaseDataUseRange(String entity, Long orgId) {
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.type("userange"), entity + "#" + orgId);
    }

    public static void clearBaseDataUseRange(String entity, Collection<Long> orgIds) {
        orgIds.forEach(orgId -> clearBaseDataUseRange(entity, orgId));
    }

    public static void clearWithPrefixBaseDataUseRange(String entity) {
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(BaseDataCtrlCacheMrg.type("userange"), entity + "#");
    }

    public static void clearBaseDataFilter(String entity, Collection<Long> orgIds) {
        String[] keys = orgIds.stream().map(orgId -> entity + orgId).toArray(String[]::new);
        BaseDataCtrlCacheMrg.clearCache(BaseDataCtrlCacheMrg.getType4BaseDataFilter(), keys);
    }
}
