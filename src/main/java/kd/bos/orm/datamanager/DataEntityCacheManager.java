/*
 * Each manager is bound to one type and, at construction, to the thread's account; every read and
 * write goes through map(), which finds or makes a ConcurrentHashMap in that account's cache.
 * Objects sit under the extend name keyed by pk string, and filter results sit under the extend
 * name plus ".filter".
 */
package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps a type's objects and the pks of its filters in the account's local cache "bd", under the
 * type's extend name, and lists that name in the distributed hash "account.alias".
 */
public class DataEntityCacheManager {
    private final DynamicObjectType type;
    private final LocalMemoryCache cache;

    public DataEntityCacheManager(DynamicObjectType type) {
        this.type = type;
        CacheConfigInfo info = new CacheConfigInfo();
        // The cap counts cache keys, not objects: each extend name's object map and its filter map
        // are one entry apiece, and only the first manager of an account sets these values.
        info.setTimeout(60 * 60);
        info.setMaxMemSize(300);
        cache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), "bd", info);
    }

    /** The cached objects keyed by the pks as given; pks not cached are absent. */
    public Map<Object, Object> get(Object[] pks) {
        Map<String, Object> objects = map(type.getExtendName());
        Map<Object, Object> found = new HashMap<>();
        for (Object pk : pks) {
            // Keys compare as strings, so 7 and "7" find one object; null pks are skipped, and
            // results keep the caller's pk objects as keys.
            if (pk != null && objects.containsKey(pk.toString())) {
                found.put(pk, objects.get(pk.toString()));
            }
        }
        return found;
    }

    public void put(DynamicObject[] objects) {
        Map<String, Object> cached = map(type.getExtendName());
        for (DynamicObject object : objects) {
            // A later object with the same pk string replaces the earlier one.
            cached.put(object.getPkValue().toString(), object);
        }
        String key = RequestContext.get().getAccountId() + "." + type.getAlias().toLowerCase();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(null, new DistributeCacheHAPolicy())
                .put(key, type.getExtendName(), type.getExtendName());
    }

    public Object[] getCachePks(QFilter[] filters) {
        // Null when nothing was stored for these filters.
        return (Object[]) map(type.getExtendName() + ".filter").get(filterKey(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
        map(type.getExtendName() + ".filter").put(filterKey(filters), pks);
    }

    /** The non-null filters joined with ',', or "null" when there are none. */
    private static String filterKey(QFilter[] filters) {
        if (filters == null || filters.length == 0) {
            return "null";
        }
        // The key is QFilter's toString text in array order, so the same filters in another order
        // miss.
        return Arrays.stream(filters).filter(Objects::nonNull).map(String::valueOf).collect(Collectors.joining(","));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> map(String key) {
        Map<String, Object> map = (Map<String, Object>) cache.get(key);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            // Writes go into this map without putting it again, so the whole map expires an hour
            // after it was first made, however recently it was filled.
            cache.put(key, map);
        }
        return map;
    }
}
