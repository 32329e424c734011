/*
 * Shows a finished montage that the user can pan and zoom, and shares it as a postcard, a gallery
 * copy, a mail attachment or a Facebook post. onCreate picks the source from the extras: for an
 * effect with a text field the montage arrives as a content URI (imageUri) and is decoded scaled
 * to the screen; otherwise it arrives as a montage URL (montageUrl) and is loaded full size when
 * memory allows, which sets bigImage. The share dialog calls one handler per row, and those
 * handlers read imageUri when set and otherwise the cache file that FileCacheStorage maps
 * montageUrl to. The non-HD build also receives a big version of the URI or URL, which only the
 * postcard screen uses. The Facebook helper is created once in onCreate and reused for every
 * Facebook share.
 */
package de.solralor.fun.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import backend.LogUtils;
import backend.cache.FileCacheStorage;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.ui.adapters.ChooseAdapter;
import de.solralor.fun.ui.adapters.ChooseEntity;
import de.solralor.fun.ui.views.FrameLayoutForMontage;
import de.solralor.fun.ui.views.ImageMoveResize;
import de.solralor.fun.utils.MediaScannerWrapper;
import de.solralor.fun.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowMontageActivity extends AdvertisementActivity {

    private static final String TAG = LogUtils.getLogTag(ShowMontageActivity.class);

    /**
     * Row positions in the share dialog; they must match the add order in shareClickListener, even
     * though the switch lists FACEBOOK before MAIL.
     */
    private static final int POSTCARD = 0;
    private static final int GALLERY = 1;
    private static final int MAIL = 2;
    private static final int FACEBOOK = 3;
    /**
     * MediaStore column that holds a file path; saveImageToGallery stores the copied file's
     * absolute path there.
     */
    private static final String CONTENT_VALUES_DATA_TAG = "_data";

    /**
     * Upper zoom limit handed to ImageMoveResize.
     */
    private static final int MAX_MONTAGE_ZOOM = 3;

    /**
     * montageUrl and montageUrlBig are set only on the URL path, imageUri and uriMontageBig only
     * on the text-field path, so onCreate sets at most one of montageUrl and imageUri; the Big
     * variants are filled only outside the HD build.
     */
    private String montageUrl;
    private String montageUrlBig;
    /**
     * Passed through unchanged to the postcard screen.
     */
    private String uriInitialImage;
    private Bitmap montageBitmap;
    private Uri uriMontageBig;

    private Facebook facebook;
    /**
     * True when montageBitmap holds a full-size decode: after a URL load without OutOfMemoryError,
     * or after replaceMontageImage. The Facebook share re-encodes the in-memory bitmap only when
     * it is true.
     */
    private boolean bigImage = false;
    private ImageMoveResize moveResize;
    private boolean isHDVersion;
    private Uri imageUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isHDVersion = getResources().getBoolean(R.bool.is_HD_version);

        setContentView(R.layout.show_montage);

        if (getResources().getBoolean(R.bool.is_HD_version)) findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bkg_platinum);
        else findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bg_free);

        // The same helper serves every Facebook share from this screen.
        facebook = new Facebook(R.array.facebook);
        facebook.create(this);

        ImageView showMontageImage = (ImageView) findViewById(R.id.showing_montage);

        // The screen size bounds the scaled decode on the text-field path.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        hideHeader();

        buttons();

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            showErrorDialog();
            return;
        }

        // getInt yields 0 for a missing key. If getEffectById returns null, calling getTextfield
        // throws NullPointerException, which the RuntimeException handler turns into finish().
        Integer motifId = extras.getInt("extra_frame_id_to_show_photo");
        uriInitialImage = extras.getString("extra_uri_for_postcard");
        if (motifId != null) {
            try {
                if (P2FApplication.getInstance().getEffectById(motifId).getTextfield() != null) {
                    if (!isHDVersion) uriMontageBig=Uri.parse(extras.getString("bitmap_uri_big_for_montage"));

                    imageUri = Uri.parse(extras.getString("bitmap_uri_for_montage"));
                    try {
                        // On IOException the error is logged and montageBitmap stays null, so the
                        // view below gets no image.
                        this.montageBitmap = Utils.getScaledBitmapSafely(new ContentResolverInputSource(this, imageUri), dm.widthPixels, dm.heightPixels);
                    } catch (IOException e) {
                        Log.e(TAG, "can't open input stream by uri " + imageUri, e);
                    }
                }
       else {
                    if (!isHDVersion)montageUrlBig = extras.getString("montage_url_big");
                    montageUrl = extras.getString("montage_url");

                    if (montageUrl != null) {
                        try {
                            // bigImage is set only after a full decode succeeds; when the fallback
                            // runs it stays false.
                            this.montageBitmap = Utils.getBitmap(this, montageUrl);
                            bigImage = true;
                        } catch (OutOfMemoryError e) {
                            // fall back to a downsampled bitmap
                            this.montageBitmap = Utils.getBitmap(this, montageUrl, 2);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // finish() only schedules closing; the view setup below still runs.
                finish();
            }

        }

      FrameLayoutForMontage layout = (FrameLayoutForMontage) findViewById(R.id.layout_for_montage_image);

      // MATRIX scale type makes the view draw through its image matrix, which ImageMoveResize
      // changes on pan and zoom; the custom layout is handed moveResize.
      moveResize = new ImageMoveResize(showMontageImage);
      showMontageImage.setScaleType(ImageView.ScaleType.MATRIX);
      showMontageImage.setImageBitmap(this.montageBitmap);

      moveResize.setMaxZoom(MAX_MONTAGE_ZOOM);
        layout.setMoveResize(moveResize);

    }

    private void buttons(){
        ImageView send = (ImageView) findViewById(R.id.send_button);
        // finish() does not stop this method, so the listener setup below still runs.
        if (P2FApplication.getInstance() == null || P2FApplication.getInstance().getEffectsResponse() == null || P2FApplication.getInstance().getEffectsResponse().getPostcard() == null) {
            finish();
        }

        try {
            // The send button hides only when both the server response and the postcard_enabled
            // resource disable postcards, e.g. getEnabled false with postcard_enabled true keeps
            // it shown.
            if (!P2FApplication.getInstance().getEffectsResponse().getPostcard().getEnabled() && !getResources().getBoolean(R.bool.postcard_enabled)) {
                send.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.send_button_separator)).setVisibility(View.GONE);
            }
        } catch (RuntimeException e) {
            finish();
        }

        ImageView share = (ImageView) findViewById(R.id.share_button);
        send.setOnClickListener(sendClickListener);
        share.setOnClickListener(shareClickListener);

        ImageView facebookLikeButton = (ImageView) findViewById(R.id.facebook_like_montage);
        facebookLikeButton.setOnClickListener(facebookLikerListener);

        // This view opens the same share dialog as the share button.
        View share_montage = findViewById(R.id.share_montage);
        share_montage.setOnClickListener(shareClickListener);

        findViewById(R.id.show_montage_finish).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.yukee_montage).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The URL path wins over the URI path. The HD build forwards the shown montage; the other
     * build forwards its big version, e.g. a non-HD URL montage passes montageUrlBig under the
     * "montage_url" key.
     */
    private void startPostcardActivity() {
        Intent startPostcard = new Intent(this, PostcardActivity.class);

        if (montageUrl != null) {
            startPostcard.putExtra("montage_url", isHDVersion ? montageUrl : montageUrlBig);
        } else if (imageUri != null) {
            startPostcard.putExtra("bitmap_uri_for_montage", isHDVersion ? imageUri.toString() : uriMontageBig.toString());

        }

        // Always sent, even when it is null.
        startPostcard.putExtra("extra_uri_for_postcard", uriInitialImage);

        startActivity(startPostcard);
    }


    private View.OnClickListener shareClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new dialog is built on each tap; the tapped row position selects the handler in
            // the switch.
            AlertDialog.Builder build = new AlertDialog.Builder(ShowMontageActivity.this);
            build.setTitle(R.string.share);

            List<ChooseEntity> items = new ArrayList<ChooseEntity>() {{
                add(new ChooseEntity(getString(R.string.create_postcard), R.drawable.im_btn_send));
                add(new ChooseEntity(getString(R.string.share_gallery), R.drawable.im_btn_save_gallery));
                add(new ChooseEntity(getString(R.string.share_mail), R.drawable.im_btn_mail));
                add(new ChooseEntity(getString(R.string.share_facebook), R.drawable.im_btn_facebook_photo));
            }};

            ChooseAdapter adapter = new ChooseAdapter(ShowMontageActivity.this, items);

            build.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case POSTCARD:
                            startPostcardActivity();
                            break;
                        case GALLERY:
                            onGallerySaveClick();
                            break;
                        case FACEBOOK:
                            onShareFacebookClick();
                            break;
                        case MAIL:
                            onShareMailClick();
                            break;
                    }
                }

            }).create().show();
        }
    };

    /**
     * The send button skips the share dialog and opens the postcard screen directly.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startPostcardActivity();

        }
    };

     private void onShareFacebookClick() {
        // The helper runs the request with its engine and session and calls onPostExecute
        // afterwards to show the success toast. Since onCreate sets at most one of imageUri and
        // montageUrl, the non-big branch posts one photo.
        facebook.execute(new Request<FacebookSession, FacebookEngine>() {

            @Override
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {

                // An in-memory full-size bitmap is re-encoded as PNG, as it is labelled. Otherwise
                // the stored bytes are read from the content URI or from the cache file for the
                // montage URL.
                if (bigImage) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    montageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    postPhoto(engine, session, baos.toByteArray());
                } else {

                    if (imageUri != null) {
                        InputStream is = getContentResolver().openInputStream(imageUri);
                        byte[] data = Utils.readBytes(is);
                        is.close();
                        postPhoto(engine, session, data);
                    }

                    if (montageUrl != null) {
                        String cacheDir = Utils.resolveCacheDir(ShowMontageActivity.this);
                        File f = FileCacheStorage.getCacheFile(cacheDir, montageUrl);
                        InputStream is = getContentResolver().openInputStream(Uri.fromFile(f));
                        byte[] data = Utils.readBytes(is);
                        is.close();

                        postPhoto(engine, session, data);
                    }
                }
            }

        }, new RequestListener.Default<FacebookSession, FacebookEngine>() {

            @Override
            public void onPostExecute(FacebookEngine engine, FacebookSession session) {
                Log.i(TAG, "post to facebook wall and album success");
                Toast.makeText(ShowMontageActivity.this, R.string.success_facebook_post_photo, Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * Uploads the bytes to the "me" album as image/png with the album message, fetches the new
     * photo again to read its link, then posts a feed entry that points to the photo id and link
     * and carries a JSON object with a link and a name. Any failure propagates to the request's
     * run method.
     */
    private void postPhoto(FacebookEngine engine, FacebookSession session, byte[] data) throws IOException, SocialException, JSONException {
        String message = getResources().getString(R.string.facebook_post_album_message);
        Photo photoInAlbum = engine.postPictureToAlbum(session, message, "me", "image/png", data);
        String photoLinkInAlbum = engine.getPhoto(session, photoInAlbum.getId()).getLink();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("link", getString(R.string.facebook_post_link));
        jsonObject.put("name", getString(R.string.facebook_post_link_name));

        engine.postFeedAboutAddedPhoto(session, getString(R.string.facebook_post_wall_message), photoInAlbum.getId(), jsonObject, getString(R.string.facebook_feed_post_link_name), photoLinkInAlbum, getString(R.string.facebook_photo_description), getString(R.string.facebook_photo_caption));
    }

    private void replaceMontageImage() {
        // Only a bitmap that is not already full size is replaced; a null from getBigImage keeps
        // the current one. The local variable shadows the field, hence this.bigImage.
        if(!bigImage) {
            Bitmap bigImage = getBigImage();
            if(bigImage != null) {
                this.montageBitmap = bigImage;
                this.bigImage = true;
            }
        }
    }

    /**
     * Decodes the stored image without downsampling, from imageUri or else from the cache file for
     * montageUrl. Returns null when the file is missing, when decoding runs out of memory, or when
     * decodeStream cannot decode the data.
     */
    private Bitmap getBigImage() {
        Bitmap image = null;
        try {
            if (imageUri != null) {
                image = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
            } else {
                image = BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.fromFile(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(this), montageUrl))));
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "can't find file by uri " + imageUri, e);
        } catch (OutOfMemoryError e) {
            // too big to decode whole: the caller keeps the current bitmap
            Log.e(TAG, "can't decode the full-size montage", e);
        }

        return image;
    }

    private void onShareMailClick() {
        // Upgrades to the full-size bitmap first, so the attachment is not the screen-scaled
        // version when memory allows.
        replaceMontageImage();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpg");
        Uri fileUri = null;
        try {
            File dir = new File("/sdcard/images/");
            dir.mkdirs(); // create folders where write files
            // The bitmap is written as JPEG at quality 100. If anything here throws, the error is
            // logged, fileUri stays null and no mail is started.
            File file = File.createTempFile("image", ".png", dir);
            FileOutputStream fout = new FileOutputStream(file);
            montageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            fout.close();
            fout.flush();
            fileUri = Uri.fromFile(file);
        } catch (Exception e) {
            Log.e(TAG, "can't save bitmap");
        }
        if (fileUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

            // Lets the receiving app read the attached file URI.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(sendIntent);
        }
    }

    private void onGallerySaveClick() {
        saveImageToGallery();
    }

    /**
     * Copies the stored bytes rather than the bitmap in the view, so pan and zoom are not part of
     * the saved file. The file is then registered in MediaStore and handed to the media scanner;
     * any exception is logged and the method returns.
     */
    private void saveImageToGallery() {
        Uri input;
        if (imageUri != null) {
            input = imageUri;
        } else {
            input = Uri.fromFile(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(this), montageUrl));
        }

        File file = new File(Environment.getExternalStorageDirectory() + "/Photo2Fun");
        file.mkdirs();

        // The string concatenation runs before valueOf, so the name is the millisecond count
        // followed by ".png".
        File outputFile = new File(file, String.valueOf(Calendar.getInstance().getTimeInMillis() + ".png"));

        try {
            // Streams for input and output.
            final InputStream in = getContentResolver().openInputStream(input);
            final OutputStream out = new FileOutputStream(outputFile);
            // Use a byte array to store input bytes while
            // transferring from input to output stream.
            final byte[] buffer = new byte[1024];
            int bytesRead; // number of bytes currently read
            // Transfer of data.
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            // Close streams and flush output.
            in.close();
            out.flush();
            out.close();

            final ContentValues values = new ContentValues(3);
            values.put(MediaStore.MediaColumns.TITLE, String.valueOf(Calendar.getInstance().getTimeInMillis()));
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(CONTENT_VALUES_DATA_TAG, outputFile.getAbsolutePath());
            // insert returns null when no row was created; then no toast is shown, but the scan
            // below still runs.
            Uri newImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (newImage != null) {
                Toast.makeText(this, getString(R.string.add_to_gallery_dialog), 1000).show();
            }

            MediaScannerWrapper wrapper = new MediaScannerWrapper(this, outputFile.getAbsolutePath(), "image/png");
            wrapper.scan();
        } catch (Exception e) {
            Log.e(TAG, "Unable to write the image to gallery", e);
        }

    }

}
