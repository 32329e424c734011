package backend.net.resp;

import android.util.Log;

import backend.LogUtils;
import backend.cache.FileCacheStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Reads a binary response and saves it as a file in the cache directory, which is returned as a File object.
 */
public class BinaryResponseProcessor implements ResponseProcessor<File> {

    private static final String TAG = LogUtils.getLogTag(BinaryResponseProcessor.class);

    private String cacheDir;

    private static final int STATUS_OK = 200;

    /**
     * Create a new response processor, which persists a response into the cache-dir.
     * @param cacheDir the location, where the files are stored.
     */
    public BinaryResponseProcessor(String cacheDir) {
        this.cacheDir = cacheDir;
        Log.i(TAG, "Cache dir: " + cacheDir);
    }

    @Override
    public File processResponse(String url, HttpResponse httpResponse) throws IOException {
        // Any status other than 200, including other 2xx codes, throws before the cache file is
        // opened or written, once the body is consumed and the connection released.
        if (httpResponse.getStatusLine().getStatusCode() != STATUS_OK) {
            String message = "Server returned invalid response:" + httpResponse.getStatusLine() + " for url: " + url;
            Log.w(TAG, message);
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            throw new IOException(message);
        }
        HttpEntity entity = httpResponse.getEntity();
        OutputStream output = null;
        try {
            File cacheFile = FileCacheStorage.getCacheFile(cacheDir, url);
            // FileOutputStream truncates any existing file at this path.
            output = new FileOutputStream(cacheFile);

            entity.writeTo(output);
            return cacheFile;
        } finally {
            // Runs on success and failure so the entity's content is consumed and the connection
            // released; it comes before closing the file, which is closed even when it fails.
            try {
                entity.consumeContent();
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        }
    }

}
