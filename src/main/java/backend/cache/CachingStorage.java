/*
 * Key-value cache contract in which get may drop entries that are past their lifetime.
 */
package backend.cache;

public interface CachingStorage<K, V> {
    long DEFAULT_CACHE_LIVE_TIME = 1 * 60 * 60 * 1000; // 1 hour

    void put(K key, V value);

    V get(K key);

    V get(K key, boolean clearExpired);
}
