/*
 * Marks a cache value expired once the time since its creation exceeds a fixed lifetime in
 * milliseconds.
 */
package backend.cache;

public class ExpirationPolicyImpl<K, T extends CacheValue<K>> implements CacheExpirationPolicy<T> {

    private long cacheAliveTime;

    public ExpirationPolicyImpl(long cacheAliveTime) {
        this.cacheAliveTime = cacheAliveTime;
    }

    @Override
    public boolean isExpired(T value) {
        // The comparison is strict: with a 1000 ms lifetime, an entry exactly 1000 ms old is still
        // fresh.
        boolean tooOld = (System.currentTimeMillis() - value.getCreationDate()) > cacheAliveTime;
        return tooOld;
    }
}
