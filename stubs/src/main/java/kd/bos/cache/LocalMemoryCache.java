/*
 * Stand-in for the host platform: a cache local to this node, holding at most the configured
 * number of items (the oldest goes first) for the configured timeout; with time-to-live on, each
 * read restarts an item's timeout.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> items;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, config.isTimeToLive()) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
            }
        };
    }

    private long deadline() {
        return config.getTimeout() <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + config.getTimeout() * 1000L;
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if ((long) item[1] < System.currentTimeMillis()) {
            items.remove(key);
            return null;
        }
        if (config.isTimeToLive()) {
            item[1] = deadline();
        }
        return item[0];
    }

    public synchronized void put(String key, Object value) {
        items.put(key, new Object[]{value, deadline()});
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }

    public synchronized void clear() {
        items.clear();
    }
}
