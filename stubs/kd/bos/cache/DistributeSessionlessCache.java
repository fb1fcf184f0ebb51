// Stand-in for the distributed cache server: hashes held in this process's memory.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> hashes = new ConcurrentHashMap<>();

    public Map<String, String> getAll(String key) {
        return new HashMap<>(hashes.getOrDefault(key, Map.of()));
    }

    public void put(String key, String field, String value) {
        hashes.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }
}
