/*
 * Keeps cache entries in a synchronized in-memory map and wraps each value with the time it was
 * inserted. A read checks the entry's age against the configured lifetime; a stale entry is
 * removed at once and the caller gets null, as if it had never been stored. The lifetime defaults
 * to the interface's one-hour constant.
 */
package backend.cache;

import android.util.Log;

import backend.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCacheStorage<K, V> implements CachingStorage<K, V> {

    private static final String TAG = LogUtils.getLogTag(MemoryCacheStorage.class);

    /**
     * The synchronized wrapper guards each single put, get and remove call, but a read followed by
     * a remove runs as two separate steps.
     */
    private Map<K, CacheValue<V>> cache = Collections.synchronizedMap(new HashMap<K, CacheValue<V>>());
    private long cacheAliveTime;
    private CacheExpirationPolicy<CacheValue<V>> cacheExpirationPolicy;

    public MemoryCacheStorage(long cacheAliveTime) {
        this.cacheAliveTime = cacheAliveTime;
        this.cacheExpirationPolicy = new ExpirationPolicyImpl<V, CacheValue<V>>(this.cacheAliveTime);
    }

    public MemoryCacheStorage() {
        this(DEFAULT_CACHE_LIVE_TIME);
    }

    @Override
    public void put(K key, V value) {
        // Putting an existing key replaces its entry and restarts its age.
        cache.put(key, new CacheValue<V>(value));
    }

    @Override
    public V get(K key) {
        return get(key, true);
    }

    @Override
    public V get(K key, boolean clearExpired) {
        V result = null;
        CacheValue<V> cachedValue = cache.get(key);
        if(cachedValue != null) {
            // Once an expired entry is removed here, the key misses until a new put.
            if(cacheExpirationPolicy.isExpired(cachedValue)){
                Log.d(TAG, "Object for key='" + key + "'in cache is too old, invalidating");
                cache.remove(key);
            } else {
                // A stored null value comes back as null, which looks the same as a miss.
                result = cachedValue.getValue();
            }
        }

        return result;
    }
}
