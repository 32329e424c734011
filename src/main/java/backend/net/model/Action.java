/*
 * Names the operation that a NetworkService intent asks for. doAction carries out a fetch: it
 * reads the URL, the cache flag and optional POST values from the intent extras. It then picks one
 * of four download calls and writes the resulting file path and the requested URL into the reply
 * message's data.
 */
package backend.net.model;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import backend.LogUtils;
import backend.cache.CachedRequestSender;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Pending action inside the intent to request.
 * Supported are:
 * <ul>
 * <li>GET_TEXT</li>
 * <li>GET_BINARY</li>
 * <li>CANCEL_PENDING_REQUESTS</li>
 * </ul>
 */
public enum Action {

    // actions supported

    GET_TEXT,

    GET_BINARY,

    /**
     * Cancel pending requests.
     */
    CANCEL_PENDING_REQUESTS;

    private static final String TAG = LogUtils.getLogTag(Action.class);

    /**
     * IOException from the download propagates to the caller. IGNORE_CACHE reads as false when the
     * extra is absent, since Bundle.getBoolean defaults to false.
     */
    public void doAction(CachedRequestSender<File> downloader, Bundle extras, Message resp) throws IOException {
        String urlToFetch = extras.getString(Request.URL.getKey());
        boolean ignoreCache = extras.getBoolean(Request.IGNORE_CACHE.getKey());
        boolean alwaysUseCache = extras.getBoolean(Request.USE_CACHE_ON_NO_NETWORK.getKey());
        @SuppressWarnings("unchecked")
        List<String> postValues = null;
        try {
            // A stored value that is not a List is logged and treated as null, so the request goes
            // out without POST values instead of failing.
            List<String> _postValues = (List<String>) extras.getSerializable(Request.SEND_POST_VALUES.getKey());
            if (_postValues != null) {
                postValues = _postValues;
            }
        } catch (ClassCastException ex) {
            Log.e(TAG, "Cant cast POST VALUES to List<NameValuePairs>", ex);
            postValues = null;
        }
        File response = fetchUrl(downloader, urlToFetch, ignoreCache, alwaysUseCache, postValues);
        // Callbacks read this path back through getResponse, under the Response.RESPONSE key.
        resp.getData().putString(Response.RESPONSE, response.getAbsolutePath());
        resp.getData().putSerializable(Response.REQUESTED_URL, urlToFetch);
    }

    private File fetchUrl(CachedRequestSender<File> downloader, String urlToFetch, boolean ignoreCache, boolean alwaysUseCache, List<String> postValues) throws IOException {
        final File response;
        // Non-null POST values select the two-argument download. In each branch, IGNORE_CACHE
        // calls the CachedRequestSender's delegate directly instead of the sender itself.
        if (postValues != null) {
            if (ignoreCache) {
                response = downloader.getDelegate().download(urlToFetch, postValues);
            } else {
                response = downloader.download(urlToFetch, postValues);
            }
        } else {
            if (ignoreCache) {
                response = downloader.getDelegate().download(urlToFetch);
            } else {
                response = downloader.download(urlToFetch);
            }
        }
        return response;
    }
}
