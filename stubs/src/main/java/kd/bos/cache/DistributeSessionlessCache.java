// Host stand-in: a named cache region of string maps by key; an entry expires after its timeout.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final String region;
    /**
     * Values live in this process only, unlike the platform's distributed cache, which nodes share
     * through a cache server.
     */
    private final Map<String, Map<String, String>> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void put(String key, Map<String, String> value, int timeout, TimeUnit unit) {
        values.put(key, new HashMap<>(value));
        expiry.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    public boolean contains(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return values.containsKey(key);
    }

    public Map<String, String> getAll(String key) {
        return contains(key) ? new HashMap<>(values.get(key)) : null;
    }

    public void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }

    @Override
    public String toString() {
        return region + values.keySet();
    }
}
