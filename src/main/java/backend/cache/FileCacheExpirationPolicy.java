/*
 * Judges a cached file stale by its last-modified time on disk, ignoring the wrapper's creation
 * time.
 */
package backend.cache;

import java.io.File;

public class FileCacheExpirationPolicy implements CacheExpirationPolicy<CacheValue<File>> {

    private long cacheAliveTime;

    public FileCacheExpirationPolicy(long cacheAliveTime) {
        this.cacheAliveTime = cacheAliveTime;
    }

    @Override
    public boolean isExpired(CacheValue<File> value) {
        // For example, a file written 2 hours ago with a 1-hour lifetime gives 7,200,000 >
        // 3,600,000, so it is expired.
        boolean tooOld = (System.currentTimeMillis() - value.getValue().lastModified()) > cacheAliveTime;
        return tooOld;
    }
}
