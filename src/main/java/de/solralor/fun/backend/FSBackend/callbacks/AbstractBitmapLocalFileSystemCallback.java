/*
 * Supplies a Bitmap for a url as the background step of a LocalFileSystemCallback. It looks first
 * in a shared in-memory map of weak references, and otherwise decodes the url's file from the disk
 * cache. The map comes from the caller and may be shared between tasks, so inserts lock on it.
 * Decode options and the cache directory come from protected methods that subclasses may override.
 */
package de.solralor.fun.backend.FSBackend.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import backend.cache.FileCacheStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class AbstractBitmapLocalFileSystemCallback implements LocalFileSystemCallback<Bitmap> {


    private String url;
    private int sampleSize;
    /**
     * Weak values let the garbage collector reclaim bitmaps no longer held elsewhere; a cleared
     * reference counts as a miss.
     */
    private Map<String, WeakReference<Bitmap>> cache;
    private Context context;


    protected AbstractBitmapLocalFileSystemCallback(Context context, String url,
            int sampleSize, Map<String, WeakReference<Bitmap>> cache) {
        this.url = url;
        this.sampleSize = sampleSize;
        this.cache = cache;
        this.context = context;
    }

    protected AbstractBitmapLocalFileSystemCallback(Context context, String url, Map<String,
            WeakReference<Bitmap>> cache) {
        this.url = url;
        // A sample size of 1 decodes at full resolution.
        this.sampleSize = 1;
        this.cache = cache;
        this.context = context;
    }

    @Override
    public Bitmap doBackground() {
        WeakReference<Bitmap> ref = cache.get(url);
        Bitmap bitmap = ref == null ? null : ref.get();
        if (bitmap == null) {
            File f = FileCacheStorage.getCacheFile(resolveCacheDir(context), url);
            String fn = f.getAbsolutePath();
            BitmapFactory.Options opts = getBitmapOptions(sampleSize);
            bitmap = BitmapFactory.decodeFile(fn, opts);
            synchronized (cache) {
                // The result is stored even when decoding returned null; a later lookup then sees
                // a null referent and decodes again.
                cache.put(url, new WeakReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }

    protected BitmapFactory.Options getBitmapOptions(
            int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = false;
        // A sample size of 2 halves each dimension, giving a quarter of the pixels.
        opts.inSampleSize = sampleSize;
        return opts;
    }

    protected String resolveCacheDir(Context context) {
        File base;
        // getExternalCacheDir exists only from API level 8 and returns null when external storage
        // is unavailable, so the internal cache directory is the fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            base = context.getExternalCacheDir();
            if (base == null) {
                base = context.getCacheDir();
            }
        } else {
            base = context.getCacheDir();
        }

        return base.getAbsolutePath();
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onSuccess(Bitmap response) {

    }

    @Override
    public void onResourceNull() {

    }

    @Override
    public void onPostExecute() {

    }
}
