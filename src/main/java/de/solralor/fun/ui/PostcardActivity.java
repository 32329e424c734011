/*
 * Builds a two-sided postcard from a chosen image and passes it on for ordering. The front shows
 * either the montage or the initial image, decoded to fit the screen, either inside a frame or
 * clipped without one; the user can move and resize it through ImageMoveResize. The back collects
 * a text, a signature image and an address from three sub-activities, whose results arrive in
 * onActivityResult. When the user goes on with an address set, two AsyncTasks render the front and
 * back at print size into fixed cache files, and whichever finishes second opens the payment
 * screen with both file URIs and the address.
 */
package de.solralor.fun.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import backend.LogUtils;
import backend.cache.FileCacheStorage;

import de.solralor.fun.PaymentActionActivity;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.model.AddressContainer;
import de.solralor.fun.ui.views.ImageMoveResize;
import de.solralor.fun.utils.AnimationUtils;
import de.solralor.fun.utils.ImageLoader;
import de.solralor.fun.utils.SafeImageDrawer;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one editing session: the decoded preview bitmap, the source URIs, the current side, image
 * and frame modes, and the on-screen geometry that the export later turns into print pixels.
 */
public class PostcardActivity extends AdvertisementActivity {

    private static final String FRONT_POSTCARD_IMAGE_FILENAME = "front_postcard.png";
    private static final String BACK_POSTCARD_IMAGE_FILENAME = "back_postcard.png";
    /**
     * Quarter turn that puts a portrait montage on its side, so it fills the landscape card;
     * getMatrix applies the same angle when exporting.
     */
    private static final float ROTATION_DEGREE = 90.0F;

    private static final String TAG = LogUtils.getLogTag(PostcardActivity.class);

    /**
     * Request codes that tell onActivityResult which sub-activity is answering.
     */
    private final int REQUEST_TEXT = 0;
    private final int REQUEST_SIGN = 1;
    private final int REQUEST_ADDRESS = 2;
    private final int REQUEST_ORDER = 4;

    /**
     * Chooses between a framed front, with padding equal to the frame thickness, and an unframed
     * front clipped to the card's clipping size.
     */
    public enum FramePostcardState {
        WITH_FRAME, WITHOUT_FRAME
    }

    /**
     * Together, imageState and frameState choose which URI is loaded and which decode and export
     * path is used.
     */
    private ImagePostcardState imageState = ImagePostcardState.MONTAGE;
    private PostcardState postcardState = PostcardState.FRONT;
    private FramePostcardState frameState = FramePostcardState.WITH_FRAME;

    private FrameLayout mainLayout;
    private TextView postcardText;
    private ImageView postcardSign;
    private TextView addressNameTextView;
    private TextView addressTextView;
    private TextView addressIndexTextView;
    private TextView addressCityTextView;
    private TextView addressCountryTextView;
    private FrameLayout backLayout;
    private FrameLayout frontLayout;
    private LinearLayout backButtonsLayout;
    private LinearLayout frontButtonsLayout;
    private ImageView imageView;
    /**
     * The bitmap currently shown in imageView. Each reload recycles it before decoding the next
     * one, so nothing else may keep a reference to it.
     */
    private Bitmap bitmap;
    private AddressContainer addressContainer;
    private Uri uriInitialImage;
    private Uri uriMontage;
    private Uri uriSignBitmap;
    private FrameLayout layoutPostcardImage;
    private DisplayMetrics metrics;
    private ImageMoveResize moveResize;
    /**
     * Size of the unframed card area on screen, set only by setImageArea. saveBitmapWithoutFrame
     * divides by frameWidth, so it relies on an unframed load having happened first.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Card sizes in resource units. The with-frame pair is fitted to the screen; the without-frame
     * pair is both the on-screen clipping shape and the exported image size.
     */
    private int widthWithFrame;
    private int heightWithFrame;
    private int widthWithoutFrame;
    private int heightWithoutFrame;
    private int leftMargin;
    private int rightMargin;
    private int topMargin;
    private int bottomMargin;
    private int frameThickness;
    private FrameLayout buttonLayout;
    /**
     * The front export is drawn on white, while the back is drawn on a transparent background
     * beneath its own background picture.
     */
    private int FRONT_POSTCARD_BACKGROUND_COLOR = Color.WHITE;
    private int BACK_POSTCARD_BACKGROUND_COLOR = Color.TRANSPARENT;
    /**
     * Set by the two export tasks when they finish and cleared again in startOrderingPostcard.
     * Both flags change only in onPostExecute on the main thread, so the check for the other side
     * cannot race.
     */
    private boolean frontSideIsReady = false;
    private boolean backSideIsReady = false;

    /**
     * Set when a portrait montage was rotated for display. Export code reads it to undo the
     * rotation and to pick the matching source side.
     */
    private boolean isVerticalImage = false;

    public void setPostcardState(PostcardState postcardState) {
        this.postcardState = postcardState;
    }

    public void setFrameState(FramePostcardState frameState) {
        this.frameState = frameState;
    }

    /**
     * Reads the source URIs from the extras, binds the views, and shows the montage in framed
     * mode. With montage_url present, the montage is a file in the app cache named by that key;
     * otherwise it is taken from bitmap_uri_for_montage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        uriInitialImage = Uri.parse(extras.getString("extra_uri_for_postcard"));
        if (extras.getString("montage_url") != null)
            uriMontage = Uri.fromFile(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(this), extras.getString("montage_url")));
        else
            uriMontage = Uri.parse(extras.getString("bitmap_uri_for_montage"));

        setContentView(R.layout.postcard);
        postcardText = (TextView) findViewById(R.id.postcard_text);
        postcardSign = (ImageView) findViewById(R.id.postcard_sign);
        addressNameTextView = (TextView) findViewById(R.id.postcard_address01);
        addressTextView = (TextView) findViewById(R.id.postcard_address02);
        addressIndexTextView = (TextView) findViewById(R.id.postcard_address03);
        addressCityTextView = (TextView) findViewById(R.id.postcard_address04);
        addressCountryTextView = (TextView) findViewById(R.id.postcard_address05);

        backLayout = (FrameLayout) findViewById(R.id.back_postcard_layout);
        frontLayout = (FrameLayout) findViewById(R.id.front_postcard_layout);
        frontButtonsLayout = (LinearLayout) findViewById(R.id.front_border_buttons);
        backButtonsLayout = (LinearLayout) findViewById(R.id.back_border_buttons);
        mainLayout = (FrameLayout) findViewById(R.id.postcard_main_layout);
        layoutPostcardImage = (FrameLayout) findViewById(R.id.layout_postcard_with_frame);
        buttonLayout = (FrameLayout) findViewById(R.id.postcard_layout_for_button);

        imageView = (ImageView) findViewById(R.id.image_with_frame);
        moveResize = new ImageMoveResize(imageView);
        imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);

        // Must come before setImageWithFrame, which reads the metrics and margins stored here.
        calculateSizes();
        hideHeader();
        setImageWithFrame(uriMontage);
        includeEffects();
        setUpButtons();
    }

    /**
     * Stores the display metrics, the margins of the main layout, and the card dimensions from
     * integer resources. The casts require mainLayout's parent to be a RelativeLayout.
     */
    private void calculateSizes() {
        metrics = getResources().getDisplayMetrics();

        leftMargin = ((RelativeLayout.LayoutParams) mainLayout.getLayoutParams()).leftMargin;
        rightMargin = ((RelativeLayout.LayoutParams) mainLayout.getLayoutParams()).rightMargin;
        topMargin = ((RelativeLayout.LayoutParams) mainLayout.getLayoutParams()).topMargin;
        bottomMargin = ((RelativeLayout.LayoutParams) mainLayout.getLayoutParams()).bottomMargin;

        widthWithFrame = getResources().getInteger(R.integer.front_postcard_width);
        heightWithFrame = getResources().getInteger(R.integer.front_postcard_height);
        frameThickness = getResources().getInteger(R.integer.postcard_frame_thickness);
        widthWithoutFrame = getResources().getInteger(R.integer.front_postcard_width_with_clipping);
        heightWithoutFrame = getResources().getInteger(R.integer.front_postcard_height_with_clipping);
    }

    /**
     * Fits the image inside the frame. The inner size comes from createLayoutWithFrameParams,
     * which also resizes the layouts. For a montage whose height exceeds its width, the decode
     * targets are swapped before the quarter-turn. For example, an inner area of 460×300 decodes a
     * portrait montage to fit 300×460, and it ends up landscape after rotation. The initial image
     * is never rotated.
     */
    private void setImageWithFrame(Uri uri) {
        int[] imageInsideFrameSizes = createLayoutWithFrameParams();
        try {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if (imageState == ImagePostcardState.MONTAGE) {
                int[] sizes = Utils.getBitmapSizesByUri(this, uri);
                if (sizes[1] > sizes[0]) {
                    bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), imageInsideFrameSizes[1], imageInsideFrameSizes[0]);
                    bitmap = getRotatedBitmap(bitmap);
                    isVerticalImage = true;
                } else {
                    bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), imageInsideFrameSizes[0], imageInsideFrameSizes[1]);
                }
            } else {
                bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), imageInsideFrameSizes[0], imageInsideFrameSizes[1]);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't open input stream by uri " + uri, e);
        }
        // When decoding failed this is null, so the view lets go of the recycled bitmap.
        imageView.setImageBitmap(bitmap);
        // Resets the move and resize state to the inner frame size, so an earlier drag or zoom
        // does not carry over to the new bitmap.
        moveResize.resetDrawable(imageView, imageInsideFrameSizes[0], imageInsideFrameSizes[1]);
    }

    /**
     * Decodes the image to fit the screen area left inside the margins, rotating a portrait
     * montage as the framed path does, then shapes the card around the result with setImageArea.
     */
    private void setImageWithoutFrame(Uri uri) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        try {
            if (imageState == ImagePostcardState.MONTAGE) {
                int[] sizes = Utils.getBitmapSizesByUri(this, uri);
                if (sizes[1] > sizes[0]) {
                    bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), metrics.heightPixels - topMargin - bottomMargin, metrics.widthPixels - rightMargin - leftMargin);
                    bitmap = getRotatedBitmap(bitmap);
                    isVerticalImage = true;
                } else {
                    bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), metrics.widthPixels - rightMargin - leftMargin, metrics.heightPixels - topMargin - bottomMargin);
                }
            } else {
                bitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, uri), metrics.widthPixels - rightMargin - leftMargin, metrics.heightPixels - topMargin - bottomMargin);
            }
        } catch (IOException e) {
            Log.e(TAG, "can't open input stream by uri " + uri);
        }
        imageView.setImageBitmap(bitmap);

        // If decoding failed, bitmap is null here and the card keeps its area.
        if (bitmap != null) {
            setImageArea(imageView, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Scales the framed card to the space inside the margins and returns the inner image size as
     * {width, height}. For example, if the scale were 0.5 with a 1000×700 card and a frame
     * thickness of 40, the layout becomes 500×350 with 20 padding, and the method returns {460,
     * 310}.
     */
    private int[] createLayoutWithFrameParams() {
        int[] sizesInsideFrame = new int[2];
        float scale = Utils.getScale(widthWithFrame, heightWithFrame, metrics.widthPixels - leftMargin - rightMargin, metrics.heightPixels - topMargin - bottomMargin);
        int width = (int) (widthWithFrame * scale);
        int height = (int) (heightWithFrame * scale);
        int thickness = (int) (frameThickness * scale);
        setLayoutParams(width, height, thickness);
        sizesInsideFrame[0] = width - 2 * thickness;
        sizesInsideFrame[1] = height - 2 * thickness;
        return sizesInsideFrame;
    }

    /**
     * Wires the footer and back-side controls. Text, signature and address can each be opened both
     * by tapping the area on the card and by a dedicated button.
     */
    private void setUpButtons() {
        findViewById(R.id.finish_postcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.postcard_flip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postcardState == PostcardState.FRONT) {
                    setPostcardState(PostcardState.BACK);
                    AnimationUtils.animate(frontLayout, backLayout, backButtonsLayout, frontButtonsLayout, true);
                } else {
                    setPostcardState(PostcardState.FRONT);
                    AnimationUtils.animate(backLayout, frontLayout, backButtonsLayout, frontButtonsLayout, false);
                }
            }
        });
        // Without an address, the first press flips to the back so the address can be entered, and
        // a press on the back shows a toast. With an address and a decoded image, both print
        // renders start in parallel.
        findViewById(R.id.postcard_next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addressContainer == null) {
                    if (postcardState == PostcardState.FRONT) {
                        setPostcardState(PostcardState.BACK);
                        AnimationUtils.animate(frontLayout, backLayout, backButtonsLayout, frontButtonsLayout, true);
                    } else {
                        Toast.makeText(PostcardActivity.this, R.string.address_is_null, Toast.LENGTH_SHORT).show();
                    }
                } else if (bitmap == null) {
                    // the chosen image could not be read, so there is no front to order
                    showErrorDialog(R.string.error, R.string.fs_error);
                } else {
                    createFrontPostcardImage();
                    saveBackPostcardImage();
                }
            }
        });
        findViewById(R.id.postcard_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditText();
            }
        });
        findViewById(R.id.postcard_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSign();
            }
        });
        findViewById(R.id.postcard_layout_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddAddress();
            }
        });

        findViewById(R.id.open_edit_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditText();
            }
        });
        findViewById(R.id.open_edit_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddSign();
            }
        });
        findViewById(R.id.open_edit_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddAddress();
            }
        });
    }

    /**
     * Runs once both renders are done. It clears the ready flags so a later press renders afresh,
     * and it passes the two fixed cache file URIs, which the tasks have just written, to the
     * payment screen.
     */
    private void startOrderingPostcard() {
        dismissDialog();
        backSideIsReady = false;
        frontSideIsReady = false;

        Uri frontPostcardUri = Uri.fromFile(new File(Utils.resolveCacheDir(this), FRONT_POSTCARD_IMAGE_FILENAME));
        Uri backPostcardUri = Uri.fromFile((new File(Utils.resolveCacheDir(this), BACK_POSTCARD_IMAGE_FILENAME)));
        Intent intent = new Intent(this, PaymentActionActivity.class);
        intent.putExtra("address.container.extra", addressContainer);
        intent.putExtra("front_pic_url", frontPostcardUri);
        intent.putExtra("back_pic_url", backPostcardUri);
        intent.putExtra("extra_is_hd_for_id", getResources().getBoolean(R.bool.is_HD_version));
        startActivityForResult(intent, REQUEST_ORDER);
    }

    /**
     * Passes the current card text, so the editor starts from it.
     */
    private void openEditText() {
        Intent intent = new Intent(this, EdittextActivity.class);
        intent.putExtra("extra_text_container", postcardText.getText().toString());
        startActivityForResult(intent, REQUEST_TEXT);
    }

    private void openAddSign() {
        Intent intent = new Intent(this, SignActivity.class);
        startActivityForResult(intent, REQUEST_SIGN);
    }

    /**
     * Passes the existing address only when one was already set, so the address screen can prefill
     * it.
     */
    private void openAddAddress() {
        Intent intent = new Intent(this, AddressActivity.class);
        if (addressContainer != null)
            intent.putExtra("extra_address_container", addressContainer);
        startActivityForResult(intent, REQUEST_ADDRESS);
    }

    /**
     * Each handled request needs RESULT_OK and non-null extras. The order request is checked
     * separately, because its result code is not RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case REQUEST_TEXT:
                    String text = extras.getString("extra_string");
                    postcardText.setText(text);
                    break;
                case REQUEST_SIGN:
                    uriSignBitmap = extras.getParcelable("extra_sign_bitmap");
                    try {
                        // Decodes the signature roughly to the size of the sign view. This needs
                        // the view to have been laid out already, or the target size is zero.
                        Bitmap sign = Utils.getApproximateBitmapSafely(new ContentResolverInputSource(this, uriSignBitmap)
                                , postcardSign.getWidth(), postcardSign.getHeight());
                        postcardSign.setImageBitmap(sign);
                    } catch (IOException e) {
                        Log.e(TAG, "can't find file by uri " + uriSignBitmap, e);
                    }
                    break;
                case REQUEST_ADDRESS:
                    // A non-empty array is read at indices 0 to 6, so it must hold at least seven
                    // entries: name, street, ZIP code, city, state, country and country code.
                    String[] contactData = extras.getStringArray("extra_contact");
                    if (contactData.length != 0) {
                        String name = contactData[0];
                        String address = contactData[1];
                        String zipCode = contactData[2];
                        String city = contactData[3];
                        String state = contactData[4];
                        String country = contactData[5];
                        String countryCode = contactData[6];
                        addressNameTextView.setText(name);
                        addressTextView.setText(address);
                        // Without a state, the third line reads "Z C" for ZIP Z and city C, and
                        // the city line is blank. With a state S, it reads "Z S", and C gets its
                        // own line. The back render copies these lines as shown.
                        if (TextUtils.isEmpty(state)) {
                            addressIndexTextView.setText(zipCode + " " + city);
                            addressCityTextView.setText("");
                        } else {
                            addressIndexTextView.setText(zipCode + " " + state);
                            addressCityTextView.setText(city);
                        }
                        addressCountryTextView.setText(country);

                        addressContainer = new AddressContainer(city, name, zipCode, address, countryCode, country, state);
                    }
                    break;
            }
        }
        // Result code 176 from the order screen returns to the effects list and closes this
        // editor.
        if (requestCode == REQUEST_ORDER && resultCode == 176) {
            startActivity(new Intent(this, MainEffectsListActivity.class));
            finish();
        }
    }

    /**
     * Wires the two toggles. The effect toggle picks the montage when checked and the initial
     * image when not; the border toggle picks framed or unframed. Each toggle reloads the image
     * through the path that matches the other toggle's current mode.
     */
    private void includeEffects() {
        final ToggleButton effectButton = (ToggleButton) findViewById(R.id.postcard_effect_button);
        final ToggleButton borderButton = (ToggleButton) findViewById(R.id.postcard_border_button);
        effectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri;
                if (effectButton.isChecked()) {
                    imageState = ImagePostcardState.MONTAGE;
                } else {
                    imageState = ImagePostcardState.INITIAL;
                }

                if (imageState == ImagePostcardState.MONTAGE) uri = uriMontage;
                else uri = uriInitialImage;
                if (frameState == FramePostcardState.WITH_FRAME)
                    setImageWithFrame(uri);
                else setImageWithoutFrame(uri);
            }
        });
        borderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri;

                if (imageState == ImagePostcardState.MONTAGE) uri = uriMontage;
                else uri = uriInitialImage;

                if (borderButton.isChecked()) {
                    setFrameState(FramePostcardState.WITH_FRAME);
                    setImageWithFrame(uri);
                } else {
                    setFrameState(FramePostcardState.WITHOUT_FRAME);
                    setImageWithoutFrame(uri);
                }
            }
        });
    }

    /**
     * Shapes the unframed card around a decoded image and centres the image in it. For example, if
     * the card comes out at 600×400 for a 500×400 image, the image is shifted by (50, 0). The card
     * keeps the clipping aspect ratio, and the frame padding is set to zero.
     */
    private void setImageArea(ImageView imageView, int imgWidth, int imgHeight) {
        float scale = Utils.getScale(widthWithoutFrame, heightWithoutFrame, imgWidth, imgHeight);
        frameWidth = (int) (widthWithoutFrame * scale);
        frameHeight = (int) (heightWithoutFrame * scale);
        moveResize.resetDrawable(imageView, imgWidth, imgHeight);
        moveResize.moveImage(imageView, (frameWidth - imgWidth) / 2, (frameHeight - imgHeight) / 2);
        setLayoutParams(frameWidth, frameHeight, 0);
    }

    /**
     * Applies one size to the image layout and to the button layout, the latter taller by a
     * resource margin. It also pads frontLayout on all sides by the given amount: the frame
     * thickness when framed, or 0.
     */
    private void setLayoutParams(int width, int height, int padding) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutPostcardImage.getLayoutParams();
        params.width = width;
        params.height = height;
        layoutPostcardImage.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) buttonLayout.getLayoutParams();
        params.width = width;
        params.height = height + getResources().getInteger(R.integer.postcard_button_layout_margin);
        buttonLayout.setLayoutParams(params);
        frontLayout.setPadding(padding, padding, padding, padding);
    }

    /**
     * Chooses the export path that matches what is on screen, reading the same URI the preview was
     * decoded from.
     */
    private void createFrontPostcardImage() {
        Uri uri;
        if (imageState == ImagePostcardState.MONTAGE) uri = uriMontage;
        else uri = uriInitialImage;
        if (frameState == FramePostcardState.WITHOUT_FRAME)
            saveBitmapWithoutFrame(uri);
        else saveBitmapInsideFrame(uri);
    }

    /**
     * Builds a matrix from full source pixels to export pixels in two factors. scaleImage converts
     * source pixels to preview pixels: a 2000-wide source shown as a 1000-wide bitmap gives 0.5.
     * scaleFrame converts the on-screen card to the export width: 1800 / 600 gives 3. The exported
     * area is widthWithoutFrame × heightWithoutFrame.
     */
    private void saveBitmapWithoutFrame(Uri uri) {
        int[] sizes = Utils.getBitmapSizesByUri(this, uri);
        // The source side shown horizontally: a portrait montage is shown turned, any other
        // image as it is.
        int bitmapMaxWidth = imageState == ImagePostcardState.MONTAGE && isVerticalImage ? sizes[1] : sizes[0];

        Drawable dr = imageView.getDrawable();
        float scaleImage = (float) dr.getIntrinsicWidth() / bitmapMaxWidth;
        float scaleFrame = (float) widthWithoutFrame / frameWidth;
        Matrix matrix = getMatrix(scaleImage, scaleFrame);
        saveFrontPostcardImage(matrix, widthWithoutFrame, heightWithoutFrame, uri);
    }

    /**
     * Same mapping as the unframed path, but the on-screen reference is the image view's width and
     * the target is the inner-frame print size from resources.
     */
    private void saveBitmapInsideFrame(Uri uri) {
        int width = getResources().getInteger(R.integer.postcard_width_inside_frame);
        int height = getResources().getInteger(R.integer.postcard_height_inside_frame);
        int[] sizes = Utils.getBitmapSizesByUri(this, uri);
        int bitmapMaxWidth = imageState == ImagePostcardState.MONTAGE && isVerticalImage ? sizes[1] : sizes[0];

        Drawable dr = imageView.getDrawable();
        float scaleImage = (float) dr.getIntrinsicWidth() / bitmapMaxWidth;
        float scaleFrame = (float) width / imageView.getWidth();
        Matrix matrix = getMatrix(scaleImage, scaleFrame);
        saveFrontPostcardImage(matrix, width, height, uri);
    }

    /**
     * Renders the front into the cache file on a background thread. The image area is centred on
     * the full card: a full width of 1800 and an image width of 1700 give xShift 50. That shift is
     * appended to the matrix, so the matrix maps source pixels straight into full-card pixels.
     */
    private void saveFrontPostcardImage(final Matrix matrix, final int width, final int height,
                                        final Uri uri) {
        final int fullWidth = getResources().getInteger(R.integer.full_front_postcard_width);
        final int fullHeight = getResources().getInteger(R.integer.full_front_postcard_height);
        Integer[] sizes = {fullWidth, fullHeight};
        final int xShift = (fullWidth - width) / 2;
        final int yShift = (fullHeight - height) / 2;
        matrix.postTranslate(xShift, yShift);
        new AsyncTask<Integer, Exception, File>() {
            @Override
            protected File doInBackground(Integer... integers) {
                // These are the source image's own dimensions, not the card size passed to
                // execute; they bound every region that is loaded.
                int[] sizes = Utils.getBitmapSizesByUri(PostcardActivity.this, uri);

                final RectF mainRect = new RectF(0, 0, sizes[0], sizes[1]);
                // Draws whatever part of the front falls in the rect given by the drawer. It clips
                // rect to the centred image area and maps it back through the inverse matrix into
                // source pixels. After clipping to the source bounds, it loads only that piece and
                // draws it with the full matrix, shifted by the piece's top-left corner.
                SafeImageDrawer imageDrawer = new SafeImageDrawer() {

                    @Override
                    protected void draw(Canvas canvas, RectF rect) {
                        RectF tempRect = new RectF();
                        tempRect.setIntersect(rect,
                                new RectF(xShift, yShift, fullWidth - xShift, fullHeight - yShift));
                        Matrix inverseScaleMatrix = new Matrix();
                        matrix.invert(inverseScaleMatrix);
                        RectF mappedTempRect = new RectF();
                        inverseScaleMatrix.mapRect(mappedTempRect, tempRect);
                        // widen the source area by a few pixels so that filtered edges are not cut off
                        mappedTempRect = new RectF(mappedTempRect.left - 5, mappedTempRect.top - 5,
                                mappedTempRect.right + 5, mappedTempRect.bottom + 5);
                        RectF intersection = new RectF();
                        if (intersection.setIntersect(mainRect, mappedTempRect)) {
                            try {
                                Rect sizes = new Rect();
                                intersection.round(sizes);
                                if (sizes.width() > 0 && sizes.height() > 0) {
                                    Bitmap bitmap = ImageLoader.load(PostcardActivity.this, uri, sizes);
                                    Paint paint = new Paint();
                                    paint.setFilterBitmap(true);
                                    Matrix matrixCopy = new Matrix(matrix);
                                    // The loaded piece has its origin at the intersection's
                                    // top-left corner in the source, so the matrix is first
                                    // shifted there to land the piece in its true place.
                                    matrixCopy.preTranslate(intersection.left, intersection.top);
                                    canvas.drawBitmap(bitmap, matrixCopy, paint);
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "can't open input stream by uri " + String.valueOf(uri), e);
                            }
                        }
                    }
                };
                // A fixed name, so each order overwrites the previous front file. The same path is
                // rebuilt in startOrderingPostcard.
                File imageFile = new File(Utils.resolveCacheDir(PostcardActivity.this), FRONT_POSTCARD_IMAGE_FILENAME);
                try {
                    imageDrawer.safelyDraw(imageFile, integers[0], integers[1], FRONT_POSTCARD_BACKGROUND_COLOR, "front");
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    imageFile = null;
                }
                return imageFile;
            }

            @Override
            protected void onPreExecute() {
                // The progress dialog opens only with the front task. It is dismissed in
                // startOrderingPostcard once both sides are done.
                showProgressDialog();
            }

            @Override
            protected void onPostExecute(File result) {
                frontSideIsReady = true;
                if (backSideIsReady)
                    startOrderingPostcard();
            }
        }.execute(sizes);
    }

    /**
     * Renders the back at back_postcard_width × back_postcard_height. The text layout, the address
     * strings and all positions are read on the main thread before the task starts, so the
     * background code never touches views or reads live view state.
     */
    private void saveBackPostcardImage() {
        final Paint addressPaint = new Paint();
        addressPaint.setColor(Color.BLACK);
        addressPaint.setTextSize(getResources().getInteger(R.integer.postcard_address_text_size));
        addressPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(getResources().getInteger(R.integer.postcard_text_size));
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        final int backPostcardWidth = getResources().getInteger(R.integer.back_postcard_width);
        final int backPostcardHeight = getResources().getInteger(R.integer.back_postcard_height);

        // Wraps the card text to the configured text width, with normal alignment, line spacing
        // multiplier 1 and no extra spacing.
        final StaticLayout textLayout = new StaticLayout(postcardText.getText(), new TextPaint(textPaint),
                getResources().getInteger(R.integer.postcard_text_rect_width), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

        final int leftText = getResources().getInteger(R.integer.postcard_text_rect_left);
        final int topText = getResources().getInteger(R.integer.postcard_text_rect_top);

        final String addressName = addressNameTextView.getText().toString();
        final String address = addressTextView.getText().toString();
        // Holds the third displayed line, which is the ZIP code followed by either the city or the
        // state.
        final String zipCode = addressIndexTextView.getText().toString();
        final String city = addressCityTextView.getText().toString();
        final String country = addressCountryTextView.getText().toString();

        final int leftSign = getResources().getInteger(R.integer.postcard_sign_left);
        final int topSign = getResources().getInteger(R.integer.postcard_sign_top);
        final int rightSign = getResources().getInteger(R.integer.postcard_sign_right);
        final int bottomSign = getResources().getInteger(R.integer.postcard_sign_bottom);
        Integer[] sizes = {backPostcardWidth, backPostcardHeight};
        new AsyncTask<Integer, Exception, File>() {
            @Override
            protected File doInBackground(Integer... integers) {
                SafeImageDrawer imageDrawer = new SafeImageDrawer() {

                    @SuppressWarnings("SuspiciousNameCombination")
                    @Override
                    protected void draw(Canvas canvas, RectF rect) {
                        Rect intRect = new Rect();
                        rect.round(intRect);
                        try {
                            Bitmap bitmap = ImageLoader.load(PostcardActivity.this, R.drawable.back_postcard_background, intRect);
                            canvas.drawBitmap(bitmap, null, rect, null);
                        } catch (IOException e) {
                            Log.e(TAG, "can't find resource", e);
                        }
                        // Saving and restoring limits the translation to the text layout, so the
                        // address coordinates that follow stay relative to the card origin.
                        canvas.save();
                        canvas.translate(leftText, topText);
                        textLayout.draw(canvas);
                        canvas.restore();
                        canvas.drawText(addressName, getResources().
                                getInteger(R.integer.postcard_name_xShift), getResources().
                                getInteger(R.integer.postcard_name_yShift), addressPaint);
                        canvas.drawText(address, getResources().
                                getInteger(R.integer.postcard_address_xShift), getResources().
                                getInteger(R.integer.postcard_address_yShift), addressPaint);
                        canvas.drawText(zipCode, getResources().
                                getInteger(R.integer.postcard_zip_xShift), getResources().
                                getInteger(R.integer.postcard_zip_yShift), addressPaint);
                        canvas.drawText(city, getResources().
                                getInteger(R.integer.postcard_city_xShift), getResources().
                                getInteger(R.integer.postcard_city_yShift), addressPaint);
                        canvas.drawText(country, getResources().
                                getInteger(R.integer.postcard_country_xShift), getResources().
                                getInteger(R.integer.postcard_country_yShift), addressPaint);
                        if (uriSignBitmap != null) {
                            Rect signRect = new Rect(leftSign, topSign, rightSign, bottomSign);
                            try {
                                InputStream signStream = getContentResolver().openInputStream(uriSignBitmap);
                                // The signature is decoded at full size here, unlike the preview,
                                // and drawBitmap then scales it into signRect.
                                Bitmap bitmap = BitmapFactory.decodeStream(signStream);
                                signStream.close();
                                canvas.drawBitmap(bitmap, null, signRect, null);
                            } catch (IOException e) {
                                Log.e(TAG, "can't open input stream by uri " + String.valueOf(uriSignBitmap), e);
                            }
                        }
                    }
                };
                File imageFile = new File(Utils.resolveCacheDir(PostcardActivity.this), BACK_POSTCARD_IMAGE_FILENAME);
                try {
                    imageDrawer.safelyDraw(imageFile, integers[0], integers[1], BACK_POSTCARD_BACKGROUND_COLOR, "back");
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                    imageFile = null;
                }
                return imageFile;
            }

            @Override
            protected void onPostExecute(File result) {
                // Mirrors the front task's callback; only the second of the two tasks to finish
                // starts the order.
                backSideIsReady = true;
                if (frontSideIsReady)
                    startOrderingPostcard();
            }
        }.execute(sizes);
    }

    /**
     * Combines the preview's current image matrix, which holds the user's move and zoom, with the
     * export factors. Pre-operations act on points first: scaleImage takes source pixels to
     * preview size. For a rotated montage, the point is then turned a quarter clockwise about the
     * origin and shifted right by the drawable's width. For example, in a 400×300 rotated drawable
     * the source corner (0,0) lands at (400,0), matching getRotatedBitmap. The view matrix is
     * applied after those, and scaleFrame last.
     */
    private Matrix getMatrix(float scaleImage, float scaleFrame) {
        Matrix matrix = new Matrix(imageView.getImageMatrix());
        if (imageState == ImagePostcardState.MONTAGE && isVerticalImage) {
            matrix.preTranslate(imageView.getDrawable().getIntrinsicWidth(), 0);
            matrix.preRotate(ROTATION_DEGREE, 0, 0);
        }
        matrix.preScale(scaleImage, scaleImage);
        matrix.postScale(scaleFrame, scaleFrame);
        return matrix;
    }

    /**
     * Returns a quarter-turned copy with width and height swapped, for example 300×400 becoming
     * 400×300, and recycles the source. Callers must use only the returned bitmap.
     */
    private Bitmap getRotatedBitmap(Bitmap src) {
        Matrix matrix = new Matrix();
        matrix.postRotate(ROTATION_DEGREE, src.getWidth() / 2, src.getHeight() / 2);
        Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        src.recycle();
        return result;
    }

    /**
     * Which side faces the user; it decides whether the flip and next buttons go to the back or
     * return to the front.
     */
    private enum PostcardState {FRONT, BACK}

    /**
     * INITIAL is the unedited image passed in; MONTAGE is the edited result, and only a montage is
     * rotated when it is portrait.
     */
    private enum ImagePostcardState {INITIAL, MONTAGE}
}
