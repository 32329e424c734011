/*
 * Shows a chosen photo behind an effect's frame so the user can move and resize it. The framed
 * area is then rendered at the effect's native frame size into a PNG and opened in
 * PreviewMontageImageActivity. onCreate loads the photo through the backend for http/https URIs,
 * or decodes it at display size from the content resolver; both paths end in prepareFrame. The
 * done listener gets a full-resolution bitmapForCanvas and maps the on-screen image matrix back to
 * frame pixels through getMatrix. It draws on a background task and redraws smaller when the file
 * exceeds 2 MiB. When the preview returns RESULT_OK, or back is pressed, both bitmaps are recycled
 * and the activity finishes.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import backend.LogUtils;
import backend.model.effect.Effect;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.ui.views.CustomImageView;
import de.solralor.fun.ui.views.ImageMoveResizeWithFrame;
import de.solralor.fun.utils.SafeImageDrawer;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class SelectAreaPhotoActivity extends Photo2FunActivity {

	private static final String TAG = LogUtils.getLogTag(SelectAreaPhotoActivity.class);

	private static final int PREVIEW_MONTAGE = 1;
    /**
     * Size limit in bytes (2 MiB), compared against the length of the written file.
     */
    private static final int MAX_IMAGE_FILE_SIZE = 2 * 1024 * 1024;

	private Effect effect;
	private CustomImageView frame;
	private FrameLayout frameLayout;
	private Uri bitmapUri;
	/**
	 * The bitmap shown on screen, scaled for the display.
	 */
	Bitmap bitmapImage;
	private int sampleSize = 1;
	private int displayHeight;
	private int displayWidth;
	private int frameHeight;
	private int frameWidth;
	private int frameId;

	/**
	 * Full-resolution source for rendering. For remote images it is the downloaded bitmap; for
	 * local ones it is decoded on the first tap of done.
	 */
	private Bitmap bitmapForCanvas = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_photo_layout);

        if(getResources().getBoolean(R.bool.is_HD_version)) {
            View view = findViewById(R.id.bkg_id);
            view.setBackgroundResource(R.drawable.bkg_platinum);
        }

		displayHeight = getResources().getDisplayMetrics().heightPixels;
		displayWidth = getResources().getDisplayMetrics().widthPixels;

		frameLayout = (FrameLayout) findViewById(R.id.frame_layout_for_photo);
		addDoButtonReaction(R.drawable.im_btn_done, selectAreaListener);

		frame = (CustomImageView) findViewById(R.id.photo_showing_frame);

		Bundle data = getIntent().getExtras();
		if (data == null) {
            showErrorDialog();
            return;
		} else {
			Integer frameIdForEffect = data.getInt("extra_frame_id_to_show_photo");
			bitmapUri = Uri.parse(data.getString("extra_bitmap_photo_to_show"));

			if (frameIdForEffect == null || bitmapUri == null) {
                showErrorDialog();
                return;
			}

			frameId = frameIdForEffect;
			effect = P2FApplication.getInstance().getEffectById(frameId);

            // remote images are loaded through the backend, local ones directly
            if (bitmapUri.getScheme().equals("http") || bitmapUri.getScheme().equals("https")) {
                showProgressDialog();
                frame.setClickable(false);
                getDoButton().setClickable(false);
                Toast.makeText(this, R.string.wait_for_loading_facebook, Toast.LENGTH_SHORT).show();

                getBackend().getBitmap(bitmapUri.toString(), false,
						new AbstractBitmapNetworkRequestCallback(this) {
					@Override
					public void onSuccess(Bitmap result) {
						prepareFrame(result);
					}
				});
            } else {
                try {
                    bitmapImage = Utils.getScaledBitmapSafely(
                            new ContentResolverInputSource(this, bitmapUri),
                            displayWidth, displayHeight);

                } catch (IOException e) {
                    Log.e(TAG, "can't open input stream", e);
                }

                if (bitmapImage != null) {
                    prepareFrame(bitmapImage);
                }
            }
        }
    }

	/**
	 * imageWidth and imageHeight are the bitmap's size times the scale Utils.getScale gives
	 * against the display. The effect's native frame size is scaled the same way against that
	 * image size, so frameWidth and frameHeight are in screen pixels. The done listener later
	 * divides frameWidth by the native width to undo this.
	 */
	private void prepareFrame(Bitmap result) {
		float imageScale = Utils.getScale(result.getWidth(), result.getHeight(),
                displayWidth, displayHeight);
        int imageWidth =  (int)(result.getWidth() * imageScale);
        int imageHeight = (int)(result.getHeight() * imageScale);

		if (effect != null) {
			float frameScale = Utils.getScale(effect.getFrameWidth(), effect.getFrameHeight(),
                    imageWidth, imageHeight);
			frameWidth = (int) (effect.getFrameWidth() * frameScale);
			frameHeight = (int) (effect.getFrameHeight() * frameScale);
		} else {
			showErrorDialog();
		}

		frame.setClickable(true);
		getDoButton().setClickable(true);
		dismissDialog();

        // A remote bitmap is kept whole for rendering while a scaled copy is displayed. A local
        // bitmapImage is already display-sized, so it is shown as is.
        if (bitmapUri.getScheme().equals("http") || bitmapUri.getScheme().equals("https")) {
            bitmapForCanvas = result;
            Bitmap image = Bitmap.createScaledBitmap(result, imageWidth, imageHeight, true);
            frame.setImageBitmap(image);
            bitmapImage = image;
        } else {
            frame.setImageBitmap(bitmapImage);
        }

        // The MATRIX scale type lets the touch helper move and resize the image by changing the
        // view's image matrix, which getMatrix reads later.
        ImageMoveResizeWithFrame touchSelect = new ImageMoveResizeWithFrame(frame);
        frame.setScaleType(ImageView.ScaleType.MATRIX);
        touchSelect.resetDrawable(frame, displayWidth, displayHeight);

        // setFrameSizes takes the height first; the container is then sized to exactly the frame.
        frame.setFrameSizes(frameHeight, frameWidth);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout
                .getLayoutParams();
        params.width = frameWidth;
        params.height = frameHeight;
        frameLayout.setLayoutParams(params);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful preview means the flow has moved on, so this screen closes as well.
		if (requestCode == PREVIEW_MONTAGE && resultCode == RESULT_OK) {
            finishActivity();
        }
	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * Each bitmap is recycled only if it is non-null and not yet recycled, so a bitmap shared by
	 * both fields is recycled once.
	 */
	private void finishActivity() {
		if (bitmapImage != null && !bitmapImage.isRecycled()) {
			bitmapImage.recycle();
        }
        if (bitmapForCanvas != null && !bitmapForCanvas.isRecycled()) {
            bitmapForCanvas.recycle();
        }
		finish();
    }

	private View.OnClickListener selectAreaListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

            // Local images are decoded at full size, with inScaled=false to prevent density
            // scaling. On OutOfMemoryError, the bounds are measured and a downscaled decode is
            // tried only when both dimensions exceed the max frame size; otherwise bitmapForCanvas
            // stays null.
            if (bitmapForCanvas == null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    bitmapForCanvas = BitmapFactory.decodeStream(getContentResolver()
                            .openInputStream(bitmapUri), null, options);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "can't find file  by uri " + bitmapUri.toString(), e);
                } catch (OutOfMemoryError e) {
                    // full-size decode failed, retry with a downscaled bitmap
                    int[] bitmapInBoundSizes = Utils.getBitmapSizesByUri(SelectAreaPhotoActivity.this,
                            bitmapUri);
                    int maxWidth = getResources().getInteger(R.integer.max_frame_width);
                    int maxHeight = getResources().getInteger(R.integer.max_frame_height);

                    if (bitmapInBoundSizes[0] > maxWidth && bitmapInBoundSizes[1] > maxHeight) {
                        float maxScale = Utils.getMaxScale(bitmapInBoundSizes[0],
                                bitmapInBoundSizes[1], maxWidth, maxHeight);
                        try {
                            bitmapForCanvas = Utils.getScaledBitmapSafely(
                                    new ContentResolverInputSource(SelectAreaPhotoActivity.this,
                                            bitmapUri), (int)(maxScale * bitmapInBoundSizes[0]),
                                    (int)(maxScale * bitmapInBoundSizes[1]));

                        } catch (IOException ex) {
                            Log.e(TAG, "can't open input stream by uri " + bitmapUri, ex);
                        }
                    }
                }
            }

			// Without a source bitmap there is nothing to draw, so the tap is ignored.
			if (bitmapForCanvas == null) {
                return;
            }

			Drawable draw = frame.getDrawable();
			// Ratio of displayed to full-resolution width, for example 800 / 3200 = 0.25;
			// scaleFrame is screen frame to native frame, for example 600 / 1200 = 0.5.
			float scaleImage = (float) draw.getIntrinsicWidth() / bitmapForCanvas.getWidth();

			float scaleFrame = (float) frameWidth
                    / (float)(effect.getFrameWidth());

			final Matrix matrix = getMatrix(scaleImage, scaleFrame);
            // The output canvas has the effect's native frame size; it arrives in doInBackground
            // as integers[0] and integers[1].
            final Integer[] sizes = new Integer[] { effect.getFrameWidth(),
                    effect.getFrameHeight() };
            final String imageFileName = String.format("image%d.png",
                    Calendar.getInstance().getTimeInMillis());

			new AsyncTask<Integer, Exception, File>() {

				@Override
				protected void onPreExecute() {
					showProgressDialog();
				}

				@Override
				protected File doInBackground(Integer... integers) {
					SafeImageDrawer drawer = new SafeImageDrawer() {
						@Override
						protected void draw(Canvas canvas, RectF printingRect) {
							Paint p = new Paint();
							p.setDither(false);
							canvas.drawBitmap(bitmapForCanvas, matrix, p);
						}
					};

                    File imageFile = new File(Utils.resolveCacheDir(SelectAreaPhotoActivity.this),
                            imageFileName);
					try {
                        drawer.safelyDraw(imageFile, integers[0], integers[1], 0, "");
                        double sizeMB = imageFile.length() / (double)(1024 * 1024);
                        Log.d("FILE_SIZE", "file length is " + String.valueOf(sizeMB) + "mb");

                        // redraw smaller if the saved file exceeds the size limit
                        if (imageFile.length() > MAX_IMAGE_FILE_SIZE) {
                            // scaleByte is the limit divided by the actual length, so a 4 MiB file
                            // gives 0.5. Both the matrix and the canvas shrink by that factor in
                            // each dimension, and a new timestamped file is written.
                            final float scaleByte = ((float) MAX_IMAGE_FILE_SIZE
                                    / (float) imageFile.length());
                            // Post-scaling applies after the view mapping, so the whole composed
                            // frame shrinks, not just the photo.
                            final Matrix matrixWithScale = new Matrix(matrix);
                            matrixWithScale.postScale(scaleByte, scaleByte);

                            SafeImageDrawer drawerWithResize = new SafeImageDrawer() {
                                @Override
                                protected void draw(Canvas canvas, RectF printingRect) {
                                    Paint p = new Paint();
                                    p.setDither(false);
                                    canvas.drawBitmap(bitmapForCanvas, matrixWithScale, p);
                                }
                            };

                            imageFile = new File(Utils.resolveCacheDir(SelectAreaPhotoActivity.this),
                                    String.format("image%d.png", Calendar.getInstance()
                                            .getTimeInMillis()));
                            drawerWithResize.safelyDraw(imageFile,
                                    (int)(integers[0] * scaleByte),
                                    (int)(integers[1] * scaleByte), 0, "");
                        }

					} catch (IOException e) {
						Log.e(TAG, "", e);
						// A null result makes onPostExecute show the error dialog.
						imageFile = null;
					}

					return imageFile;
				}

				@Override
				protected void onPostExecute(File fileUri) {
					dismissDialog();
					if (fileUri == null) {
						// the image could not be written
						showErrorDialog();
						return;
					}

					Intent in = new Intent(SelectAreaPhotoActivity.this,
                            PreviewMontageImageActivity.class);
					in.putExtra("extra_frame_id_to_show_photo", frameId);
					// Only the file name is passed; the file itself lives in the cache directory.
					in.putExtra("extra_bitmap_photo_to_show", fileUri.getName());
					startActivityForResult(in, PREVIEW_MONTAGE);
				}

			}.execute(sizes);
		}
	};

	/**
	 * Maps full-resolution bitmap pixels to native frame pixels. preScale first reduces full-size
	 * pixels to displayed-drawable pixels, the view's image matrix then applies the user's move
	 * and zoom, and postScale undoes the screen frame scale. Example: a full-size x of 400 becomes
	 * 100, then goes through the view matrix, and is finally doubled when scaleFrame is 0.5.
	 */
	private Matrix getMatrix(float scaleImage, float scaleFrame) {
		Matrix matrix = new Matrix(frame.getImageMatrix());
		matrix.preScale(scaleImage, scaleImage);
		matrix.postScale(1 / scaleFrame, 1 / scaleFrame);
		return matrix;
	}
}
