/*
 * Contract that decides whether a cached value is stale, with the age rule left to each
 * implementation.
 */
package backend.cache;

public interface CacheExpirationPolicy<T> {

    boolean isExpired(T value);
}
