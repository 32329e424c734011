/*
 * Loads an image from an InputSource as a Bitmap sized near a preferred width and height, as the
 * background step of a LocalFileSystemCallback. doBackground opens the source twice: once to read
 * the bounds, and once to decode with a coarse sample size. It can then rescale with getScale so
 * the result fits the preferred box. The remaining hooks do nothing, for subclasses to override.
 */
package de.solralor.fun.backend.FSBackend.callbacks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.solralor.fun.backend.FSBackend.inputentities.InputSource;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractApproximateAndScaleBitmapLocalFileSystemCallback implements
        LocalFileSystemCallback<Bitmap> {

    private InputSource inputSource;
    private int preferredWidth;
    private int preferredHeight;
    /**
     * When true, the subsampled bitmap is also resized to fit the preferred box exactly; when
     * false, only the coarse sample size applies.
     */
    private boolean isNeedScale;

    protected AbstractApproximateAndScaleBitmapLocalFileSystemCallback(
            InputSource inputSource, int preferredWidth, int preferredHeight, boolean isNeedScale) {
        this.inputSource = inputSource;
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.isNeedScale = isNeedScale;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onSuccess(Bitmap response) {

    }

    @Override
    public Bitmap doBackground() {
        // Stays null on any IOException, so a failure in either pass returns null.
        Bitmap result = null;
        // first pass: read only the image bounds
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in and no pixels are allocated, but the stream is
        // still consumed, so it is reopened for the real decode.
        opts.inJustDecodeBounds = true;
        try {
            InputStream stream = inputSource.openInputStream();
            BitmapFactory.decodeStream(stream, null, opts);
            stream.close();
        } catch (IOException e){
            return result;
        }

        // sample size is the rounded average of the width and height ratios
        float postScaleW = ((float) opts.outWidth) / ((float) preferredWidth);
        float postScaleH = ((float) opts.outHeight) / ((float) preferredHeight);
        float scaleWH = (postScaleW + postScaleH) / 2.0f;

        BitmapFactory.Options realOpt = new BitmapFactory.Options();
        // Example: 200x100 against 400x400 gives (0.5+0.25)/2=0.375, and adding 0.5 truncates to
        // 0, which is raised to 1 for full resolution; 1200x900 against 400x400 gives
        // (3+2.25)/2=2.625, which rounds to 3.
        realOpt.inSampleSize = Math.max(1, (int) (0.5f + scaleWH));
        try {
            InputStream stream = inputSource.openInputStream();
            result = BitmapFactory.decodeStream(stream, null, realOpt);
            stream.close();
        } catch (IOException e){
            return result;
        }

        // A source that is no image decodes to null, which is returned as it is.
        if (isNeedScale && result != null) {
            float scaleSrc = getScale(result.getWidth(), result.getHeight(), preferredWidth,
                    preferredHeight);
            // Both sides use the same factor, so the aspect ratio holds, and a factor above 1
            // enlarges small images; the unscaled bitmap is then recycled to free its pixels at
            // once, since only the scaled copy is returned.
            Bitmap scaled = Bitmap.createScaledBitmap(result, (int) (result.getWidth() * scaleSrc),
                    (int) (result.getHeight() * scaleSrc), false);

            // old bitmap
            result.recycle();
            result = scaled;
        }

        return result;

    }

    @Override
    public void onResourceNull() {

    }

    @Override
    public void onPostExecute() {

    }

    /**
     * Takes the smaller of the two ratios so the image fits inside the box: 1000x750 into 500x500
     * gives min(500/750, 500/1000)=0.5, yielding 500x375.
     */
    private float getScale(int imageWidth, int imageHeight, int displayWidth, int displayHeight) {
        float scaleHeight = ((float) displayHeight) / ((float) imageHeight);
        float scaleWidth = ((float) displayWidth) / ((float) imageWidth);
        return Math.min(scaleHeight, scaleWidth);
    }
}
