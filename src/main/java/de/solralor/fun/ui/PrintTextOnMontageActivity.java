/*
 * Lets the user type text over a montage image, then draws that text into a PNG at the image's
 * full resolution and opens ShowMontageActivity with the result. onCreate reads the montage URLs
 * and effect id from the intent extras and decodes a screen-sized preview from the file cache. It
 * then places the edit field over the text area described by the effect's TextField, doubling its
 * coordinates in the HD build. Tapping done saves one image in the HD build and two otherwise
 * (small and big), each drawn on a background AsyncTask. In the non-HD build, the ready flags and
 * URIs set in onPostExecute hold back the hand-off until both files exist.
 */
package de.solralor.fun.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import backend.LogUtils;
import backend.cache.FileCacheStorage;
import backend.model.effect.Effect;
import backend.model.text.TextField;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.ui.views.FontFitEdittext;
import de.solralor.fun.ui.views.FrameLayoutForEditing;
import de.solralor.fun.utils.ImageLoader;
import de.solralor.fun.utils.SafeImageDrawer;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class PrintTextOnMontageActivity extends AdvertisementActivity {

	private static final String TAG = LogUtils.getLogTag(PrintTextOnMontageActivity.class);

    /**
     * Multiplier for TextField coordinates and sizes in the HD layout; saveBitmap applies the same
     * doubling to the big image with a literal 2.
     */
    private static final int CONST_FOR_HD_TEXT = 2;

	/**
	 * Screen-sized preview decoded in onCreate; it stays null when decoding fails, and the done
	 * listener checks for that.
	 */
	private Bitmap montageBitmap;
	private FontFitEdittext editText;
	private FrameLayoutForEditing editLayout;
	private Integer motifId;
	private TextField textField;
	private String montageUrl;
	private String montageBigUrl;
	private String uriInitialImage;
	/**
	 * Each pair of flag and URI is set by the onPostExecute of one save; the non-HD hand-off waits
	 * until both flags are true.
	 */
	private boolean isBigImageReady;
	private boolean isSmallImageReady = false;
	private Uri uriBigImage;
	private Uri uriSmallImage;

    /**
     * Cached from the is_HD_version resource, which onCreate also reads again directly.
     */
    private boolean isHDVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        isHDVersion = getResources().getBoolean(R.bool.is_HD_version);

		setContentView(R.layout.print_text_on_montage);

        if(getResources().getBoolean(R.bool.is_HD_version)) {
            View view = findViewById(R.id.bkg_id);
            view.setBackgroundResource(R.drawable.bkg_platinum);
        }

		editLayout = (FrameLayoutForEditing)findViewById(R.id.layout_for_edittext);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		final ImageView showMontageImage = (ImageView) findViewById(R.id.showing_montage);

		addDoButtonReaction(R.drawable.im_btn_done, printOkListener);

		Bundle data = getIntent().getExtras();
		if (data == null) {
			showErrorDialog();
			return;
		} else {
            // Only the non-HD build has a separate big montage URL; in HD, montageUrl itself is
            // saved as the big image.
            if(!isHDVersion) {
                montageBigUrl = data.getString("montage_url_big");
            }
            montageUrl = data.getString("montage_url");
			uriInitialImage = data.getString("extra_uri_for_postcard");
            if (montageUrl != null) {
				editLayout.setUrl(montageUrl);
				// The montage is looked up in the file cache by its URL and scaled to the display
				// size; on IOException, montageBitmap stays null.
				Uri uriForMontage = Uri.fromFile(FileCacheStorage.getCacheFile(
                        Utils.resolveCacheDir(this), montageUrl));
				try {
                    montageBitmap = Utils.getScaledBitmapSafely(
                            new ContentResolverInputSource(this, uriForMontage), metrics.widthPixels,
                            metrics.heightPixels);
					showMontageImage.setImageBitmap(montageBitmap);
				} catch (IOException e) {
					Log.e(TAG, "can't open input stream by uri " + uriForMontage, e);
				}
			}

			// The effect chosen by this id supplies the TextField that gives the text area's
			// position, size, font and colour.
			motifId = data.getInt("extra_frame_id_to_show_photo");
			if (motifId != null) {
				Effect effect = P2FApplication.getInstance().getEffectById(motifId);
				textField = effect.getTextfield();
                if (textField != null) {
					editText = getEditText();
                    if(getResources().getBoolean(R.bool.is_HD_version)) {
                        // HD example: a field at x=40 with width 200 becomes x=80 with width 400
                        // in the edit layout.
                        editLayout.setSizes(textField.getX() * CONST_FOR_HD_TEXT, textField.getY()
                                * CONST_FOR_HD_TEXT, textField.getWidth() * CONST_FOR_HD_TEXT,
                                textField.getHeight() * CONST_FOR_HD_TEXT);
                    } else {
                        editLayout.setSizes(textField.getX(), textField.getY(), textField.getWidth(),
                                textField.getHeight());
                    }
                    editLayout.requestLayout();
                }
			}
		}

	}

	/**
	 * Besides returning the field, this assigns editText itself and fills it from textField, which
	 * must be non-null: default text, the Android font size minus 10, colour, typeface and cursor
	 * at the end.
	 */
	private FontFitEdittext getEditText() {
        editText = (FontFitEdittext)findViewById(R.id.on_image_editttext);

        editText.setText(textField.getText().getDefaultText());
        editText.setTextSize(textField.getText().getFont().getSizeAndroid() - 10);
        editText.setVisibility(View.VISIBLE);

        int[] rgb = getRGBColor(textField);
        if (rgb != null) {
            editText.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
        }

        editText.setSelection(editText.getText().length());
        editText.setRawInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        Typeface tf = getFont();
        if (tf != null) {
            editText.setTypeface(tf);
        }

        // Returning true consumes the touch, so the keyboard is opened explicitly instead of by
        // the view's default handling.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // clear the placeholder text on first touch
                if (editText.getText().toString().equals(textField.getText().getDefaultText())) {
                    editText.setText("");
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                return true;
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed, after hiding the keyboard; any other action
                // returns false and keeps its default handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

		return editText;
	}

	/**
	 * In HD, showImageBig is the single saved file and showImageSmall is null; otherwise the small
	 * file is shown and the big URI travels as an extra.
	 */
	private void startShowMontage(Uri showImageBig, Uri showImageSmall) {
		dismissDialog();

        Uri showImage = null;
        if (isHDVersion) {
            showImage = showImageBig;
        } else {
            showImage = showImageSmall;
        }

		Intent intent = new Intent(this, ShowMontageActivity.class);
		intent.putExtra("extra_frame_id_to_show_photo", motifId);
		intent.putExtra("bitmap_uri_for_montage", showImage.toString());

        if(!isHDVersion) {
            intent.putExtra("bitmap_uri_big_for_montage", showImageBig.toString());
        }

		intent.putExtra("extra_uri_for_postcard", uriInitialImage);
		startActivity(intent);
	}

	/**
	 * Paint, colour, size and position are prepared on the UI thread. A SafeImageDrawer then draws
	 * the cached image plus the text into a timestamped PNG in the cache dir on a background
	 * thread. isBigImage selects the "big" or "small" prefix and doubles the text coordinates.
	 */
	private void saveBitmap(final String montageImageUrl, final boolean isBigImage) {
		String fileNamePrefix;
		if (isBigImage) {
            fileNamePrefix = "big";
        } else {
            fileNamePrefix = "small";
        }

		// The preview bitmap is released before the full-resolution image is decoded in the
		// background, unless the screen shows it as it is (when it already fits the layout).
		if (((BitmapDrawable) ((ImageView) findViewById(R.id.showing_montage)).getDrawable()).getBitmap() != montageBitmap) {
			montageBitmap.recycle();
		}
        // Full-image width and height; they pass through execute and arrive as integers[0] and
        // integers[1] in doInBackground.
        int[] imageSizes = Utils.getBitmapSizes(this, montageImageUrl);
        final Integer[] sizes = new Integer[] { imageSizes[0], imageSizes[1] };

		final Paint paint = new Paint();
		paint.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		final String text = editText.getText().toString();

		int[] rgb = getRGBColor(textField);
		if (rgb != null) {
			paint.setColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
		} else {
			paint.setColor(Color.BLACK);
		}

		// scale the on-screen text size to the full image resolution
		paint.setTextSize(sizes[0] * editText.getTextSize() / editLayout.getWidth());

		Typeface tf = getFont();
		if (tf != null) {
			paint.setTypeface(tf);
		}
		paint.setTextAlign(Paint.Align.CENTER);

		// With CENTER alignment, textX is the horizontal middle of the field. textY is its top
		// plus half the height left over after the font size. Example: y=100, height=60, font size
		// 20 gives textY=120, and the baseline drawn later is 120 + 60/2 = 150.
		float textX = textField.getX() + textField.getWidth() / 2;
        float textY = textField.getY() + (textField.getHeight()
                - textField.getText().getFont().getSize()) / 2;
		float textHeight = textField.getHeight();

		// The big image uses doubled coordinates, so the example baseline becomes 240 + 120/2 =
		// 300.
		if (isBigImage) {
			textX *= 2;
			textY *= 2;
			textHeight *= 2;
		}

        // Final copies, so the anonymous drawer class can capture the adjusted values.
        final float finalTextY = textY;
        final float finalTextX = textX;
        final float finalHeight = textHeight;

		new AsyncTask<Integer, Exception, File>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected File doInBackground(Integer... integers) {
				SafeImageDrawer imageDrawer = new SafeImageDrawer() {
					@Override
					protected void draw(Canvas canvas, RectF printingRect) {
                        Uri uriForMontage = Uri.fromFile(FileCacheStorage
                                .getCacheFile(Utils.resolveCacheDir(
                                PrintTextOnMontageActivity.this), montageImageUrl));

						try {
                            Rect intArea = new Rect();
                            // The float printing area is rounded to an integer Rect so ImageLoader
                            // can load the image at that size.
                            printingRect.round(intArea);

                            Bitmap bitmapimage = ImageLoader.load(
                                    PrintTextOnMontageActivity.this, uriForMontage, intArea);
							canvas.drawBitmap(bitmapimage, null, printingRect, null);

						} catch (IOException e) {
							Log.e(TAG, "can't open input stream ny uri " + uriForMontage, e);
						}

                        // Runs after the catch, so the text is drawn even when the image failed to
                        // load.
                        canvas.drawText(text, finalTextX, finalTextY + finalHeight / 2, paint);
					}
				};

				File tempFile = new File(Utils.resolveCacheDir(PrintTextOnMontageActivity.this),
						"image"
						+ String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".png");

				try {
					imageDrawer.safelyDraw(tempFile, integers[0], integers[1], 0, fileNamePrefix);

				} catch (IOException e) {
					Log.e(TAG, "", e);
					// A null result tells onPostExecute that writing failed.
					tempFile = null;
				}
				return tempFile;
			}

			@Override
			protected void onPostExecute(File fileUri) {
				if (fileUri == null) {
					// the image could not be written
					dismissDialog();
					showErrorDialog();
					return;
				}
				Log.e(TAG, "saved bitmap uri is " + Uri.fromFile(fileUri).toString());

                // HD has a single file and goes straight on. In the non-HD build, whichever of the
                // two tasks finishes last triggers the hand-off.
                if (isHDVersion) {
                    startShowMontage(Uri.fromFile(fileUri), null);
                } else {
                    if (isBigImage) {
                        isBigImageReady = true;
                        uriBigImage = Uri.fromFile(fileUri);
                    } else {
                        isSmallImageReady = true;
                        uriSmallImage = Uri.fromFile(fileUri);
                    }

                    // both versions must be saved before continuing
                    if (isBigImageReady && isSmallImageReady) {
                        startShowMontage(uriBigImage, uriSmallImage);
                    }
                }
			}
		}.execute(sizes);
	}

	View.OnClickListener printOkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A montage that could not be shown can't be rendered either.
			if (montageBitmap == null) {
				showErrorDialog(R.string.error, R.string.fs_error);
				return;
			}
			// The progress dialog is dismissed either in startShowMontage or on the error path in
			// onPostExecute.
			showProgressDialog();
			// In HD, isBigImage is true here, so montageUrl is drawn with doubled coordinates;
			// otherwise it becomes the small file and montageBigUrl the big one.
			saveBitmap(montageUrl, isHDVersion);
            if(!isHDVersion) {
                saveBitmap(montageBigUrl, true);
            }
		}
	};

	/**
	 * Loads "<name>.ttf" from the assets. createFromAsset throws a RuntimeException when the asset
	 * can't be read, which yields null so callers keep their default typeface.
	 */
	private Typeface getFont() {
		Typeface tf = null;
        String fontName = textField.getText().getFont().getNameAndroid();

        try {
			tf = Typeface.createFromAsset(getAssets(), fontName + ".ttf");
		} catch (RuntimeException e) {
            Log.e(TAG, "can't load font from assets with name " + fontName);
		}

        return tf;
	}

    /**
     * Parses "r, g, b" split on commas with optional whitespace; for example "255, 128,0" gives
     * {255,128,0}. A null or empty colour returns null, so saveBitmap falls back to black and the
     * edit field keeps its colour. Fewer than three parts or non-numeric parts throw.
     */
    private int[] getRGBColor(TextField textField) {
        int[] rgb = null;
        String color = textField.getText().getFont().getColor();

        if (!TextUtils.isEmpty(color)) {
            String[] rgbString = color.split(",\\s*");
            rgb = new int[] { Integer.valueOf(rgbString[0]), Integer.valueOf(rgbString[1]),
                    Integer.valueOf(rgbString[2]) };
        }

        return rgb;
    }
}
