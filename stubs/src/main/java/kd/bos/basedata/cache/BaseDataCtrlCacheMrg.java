/*
 * Stand-in for the host platform: the base-data control caches of the current account, one
 * shared region with a type per kind of entry, and a node-local cache.
 */
package kd.bos.basedata.cache;

import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

public final class BaseDataCtrlCacheMrg {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("BASE_DATA_CTRL", false);
    private static final CacheConfigInfo LOCAL_CONFIG = new CacheConfigInfo();

    private BaseDataCtrlCacheMrg() {
    }

    static String type(String kind) {
        return "bd_ctrl_" + kind + "_" + RequestContext.get().getAccountId();
    }

    public static String getType4HasGlobalShareData() {
        return type("hasglobalshare");
    }

    public static String getType4BaseDataFilter() {
        return type("filter");
    }

    public static LocalMemoryCache getLocalCtrlCache() {
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("BD_CTRL_LOCAL",
                RequestContext.get().getAccountId(), LOCAL_CONFIG);
    }

    static String getCache(String type, String key) {
        return CACHE.get(type, key);
    }

    public static void putCache(String type, String key, String value, int timeoutSeconds) {
        CACHE.put(type, key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public static void clearCache(String type, String... keys) {
        CACHE.remove(type, keys);
        getLocalCtrlCache().remove(keys);
    }

    public static void clearCacheWithPrefix(String type, String prefix) {
        for (String key : CACHE.getKeys(type)) {
            if (key.startsWith(prefix)) {
                clearCache(type, key);
            }
        }
    }
}
