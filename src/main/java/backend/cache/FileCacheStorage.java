/*
 * Serves cached content as files in one directory, each named by the uppercase hex MD5 of its URL.
 * A lookup only checks whether that file exists and whether it is fresh by its modification time,
 * and it deletes a stale file when clearing is requested. put stores nothing, so a hit happens
 * only if a file already sits at the path getCacheFile computes.
 */
package backend.cache;

import android.util.Log;

import backend.LogUtils;
import backend.net.MD5Utils;

import java.io.File;

public class FileCacheStorage implements CachingStorage<String, File> {

    private static final String TAG = LogUtils.getLogTag(FileCacheStorage.class);

    private CacheExpirationPolicy<CacheValue<File>> cacheExpirationPolicy;
    private String cacheDir;

    public FileCacheStorage(String cacheDir) {
        this(cacheDir, DEFAULT_CACHE_LIVE_TIME);
    }

    public FileCacheStorage(String cacheDir, long cacheAliveTime) {
        this.cacheDir = cacheDir;
        this.cacheExpirationPolicy = new FileCacheExpirationPolicy(cacheAliveTime);
    }

    /**
     * Static, so code outside this class can derive the same path for a URL without an instance.
     */
    public static File getCacheFile(String cacheDir, String url) {
        String fileName = MD5Utils.MD5(url);
        return new File(cacheDir, fileName);
    }

    @Override
    public void put(String key, File value) {
        // nop
    }

    @Override
    public File get(String key) {
        return get(key, true);
    }

    @Override
    public File get(String key, boolean clearExpired) {
        Log.d(TAG, "Requested file from cache for URL: " + key);
        File result = getCacheFile(cacheDir, key);
        boolean exists = result.exists();
        if(!exists) {
            Log.i(TAG, "No cached content found for URL: " + key);
            result = null;
        } else if(clearExpired && cacheExpirationPolicy.isExpired(new CacheValue<File>(result))) {
            Log.i(TAG, "Cache entry expired for URL: " + key);
            // The delete result is not checked, and null is returned either way.
            result.delete();
            result = null;
        } else if(exists) {
            Log.i(TAG, "Returning file from cache for URL: " + key);
        } else {
            result = null;
        }
        return result;
    }
}
