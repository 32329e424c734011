/*
 * Checks a caching storage before handing an HTTP download to the wrapped sender, and stores what
 * the sender returns so later requests for the same key can skip the network. GET lookups use the
 * URL alone as the key, while POST lookups add the string form of the value list to it. Start and
 * stop calls are logged and passed straight to the delegate; the storage is not touched by either
 * of them.
 */
package backend.cache;

import android.util.Log;

import backend.LogUtils;
import backend.net.service.HttpRequestSender;

import java.io.IOException;
import java.util.List;

/**
 * Read-through cache in front of another sender, keyed by URL, and for a POST by URL and post
 * values.
 */
public class CachedRequestSender<T> implements HttpRequestSender<T> {

    private static final String TAG = LogUtils.getLogTag(CachedRequestSender.class);

    private final CachingStorage<String, T> cachingStorage;

    private HttpRequestSender<T> delegate;

    /**
     * Both collaborators are kept by reference, and the storage alone decides expiry and what put
     * actually keeps.
     */
    public CachedRequestSender(HttpRequestSender<T> delegate, CachingStorage<String, T> cachingStorage) {
        this.cachingStorage = cachingStorage;
        this.delegate = delegate;
    }

    public void onStart() {
        Log.d(TAG, "Starting cache");
        delegate.onStart();
    }

    public void onStop() {
        Log.d(TAG, "Stopping cache");
        delegate.onStop();
    }

    @Override
    public T download(String urlToFetch) throws IOException {
        Log.d(TAG, "Requested url from cache: " + urlToFetch);
        // A null from storage counts as a miss, whether the key was never stored or the storage
        // dropped it as expired.
        T response = cachingStorage.get(urlToFetch);
        if(response == null) {
            Log.d(TAG, "url was not found in cache: " + urlToFetch);
            // If the delegate throws, nothing is stored and the IOException reaches the caller.
            response = delegate.download(urlToFetch);
            // A null response is stored as well, but it still reads back as a miss, so the next
            // call fetches again.
            cachingStorage.put(urlToFetch, response);
            Log.d(TAG, "url was added to cache: " + urlToFetch);
        }

        return response;
    }

    @Override
    public T download(String urlToFetch, List<String> postValues) throws IOException {
        Log.d(TAG, "Requested url from cache with POST: " + urlToFetch);
        // postValues are part of the key, so POSTs to one URL with different bodies don't share an
        // entry.
        String key = urlToFetch + postValues;
        T response = cachingStorage.get(key);
        if(response == null) {
            response = delegate.download(urlToFetch, postValues);
            cachingStorage.put(key, response);
            Log.d(TAG, "url was added to cache: " + urlToFetch);
        }

        return response;
    }

    public HttpRequestSender<T> getDelegate() {
        return delegate;
    }
}
