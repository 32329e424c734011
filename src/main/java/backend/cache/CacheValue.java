/*
 * Wraps a cached value together with the time it was wrapped, so expiry policies can measure its
 * age.
 */
package backend.cache;

public class CacheValue<T> {
    private final long creationDate;
    private T value;

    public CacheValue(T value) {
        // The timestamp is set once here and never changes, so an entry's age counts from
        // construction, not from later reads.
        creationDate = System.currentTimeMillis();
        this.value = value;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public T getValue() {
        return value;
    }
}
