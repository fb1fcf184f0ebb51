/*
 * An in-process map with a deadline on each entry and a cap on the entry count, with every access
 * synchronized on the instance.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo info) {
        timeoutMillis = info.timeout * 1000L;
        entries = new LinkedHashMap<String, Object[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                // Runs after each insert: with a cap of 300, the 301st key drops the one put
                // longest ago, and reads do not refresh that order.
                return size() > info.maxMemSize;
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        // Expiry is checked lazily on read, and an entry is still returned during its deadline
        // millisecond.
        if (entry != null && (long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public synchronized void put(String key, Object value) {
        // Removing first moves a re-put key to the newest end of the eviction order.
        entries.remove(key);
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutMillis});
    }
}
