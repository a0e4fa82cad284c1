/*
 * Stand-in for the host platform: a shared cache region, kept in this process. A value sits under
 * a type and a key, or under a key alone, until its timeout (if any) has passed.
 */
package kd.bos.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final String NO_TYPE = "";

    private final Map<String, Map<String, Entry>> types = new ConcurrentHashMap<>();

    private static final class Entry {
        final Object value;
        final long deadline;

        Entry(Object value, long timeout, TimeUnit unit) {
            this.value = value;
            this.deadline = timeout <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + unit.toMillis(timeout);
        }
    }

    private Map<String, Entry> type(String type) {
        return types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    private Object value(String type, String key) {
        Map<String, Entry> entries = type(type);
        Entry entry = entries.get(key);
        if (entry != null && entry.deadline < System.currentTimeMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry.value;
    }

    public String get(String key) {
        return (String) value(NO_TYPE, key);
    }

    public String get(String type, String key) {
        return (String) value(type, key);
    }

    /** The values of the keys in their order, null where a key holds none. */
    public List<String> get(String type, String[] keys) {
        List<String> values = new ArrayList<>(keys.length);
        for (String key : keys) {
            values.add(get(type, key));
        }
        return values;
    }

    public List<String> getKeys(String type) {
        List<String> keys = new ArrayList<>();
        for (String key : type(type).keySet()) {
            if (value(type, key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    public void put(String key, String value, int timeoutSeconds) {
        type(NO_TYPE).put(key, new Entry(value, timeoutSeconds, TimeUnit.SECONDS));
    }

    public void put(String type, String key, String value) {
        type(type).put(key, new Entry(value, 0, TimeUnit.SECONDS));
    }

    public void put(String type, String key, String value, int timeout, TimeUnit unit) {
        type(type).put(key, new Entry(value, timeout, unit));
    }

    public void put(String type, Map<String, String> values, int timeout, TimeUnit unit) {
        values.forEach((key, value) -> put(type, key, value, timeout, unit));
    }

    public void remove(String key) {
        type(NO_TYPE).remove(key);
    }

    public void remove(String type, String... keys) {
        Map<String, Entry> entries = type(type);
        for (String key : keys) {
            entries.remove(key);
        }
    }

    public String[] getList(String key) {
        return (String[]) value(NO_TYPE, key);
    }

    /** Appends the values to the key's list and restarts its timeout. */
    public void addList(String key, String[] values, int timeoutSeconds) {
        type(NO_TYPE).compute(key, (k, old) -> {
            List<String> list = new ArrayList<>();
            if (old != null && old.deadline >= System.currentTimeMillis()) {
                list.addAll(Arrays.asList((String[]) old.value));
            }
            list.addAll(Arrays.asList(values));
            return new Entry(list.toArray(new String[0]), timeoutSeconds, TimeUnit.SECONDS);
        });
    }
}
