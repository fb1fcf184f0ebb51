/*
 * Hands out one shared factory whose caches live in its maps for the life of the process, so every
 * caller asking with the same key gets the same instance. Local caches are keyed "region/type",
 * e.g. "acct1/bd"; distributed ones are keyed by region alone, the policy is not read, and a null
 * region becomes the key "null".
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCaches.computeIfAbsent(String.valueOf(region), r -> new DistributeSessionlessCache());
    }

    /** The config is taken when the cache of (region, type) is first made. */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return localCaches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info));
    }
}
