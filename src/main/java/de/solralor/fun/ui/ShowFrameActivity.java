/*
 * Shows the frame image of one effect and lets the user pick a photo for it from the gallery, the
 * camera or a Facebook album. onCreate reads the effect id from the intent extras, looks the
 * effect up in the application object and loads the frame: tablets fetch the big frame through the
 * backend and tabletCallback, other devices decode the normal frame at once. onStart looks the
 * effect up again when needed, shows the normal frame and closes the screen when no effect or
 * bitmap is found. Gallery and camera results return through onActivityResult, which passes the
 * photo URI and frameId to the next screen; the Facebook path opens the album screen directly.
 */
package de.solralor.fun.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import backend.LogUtils;
import backend.model.effect.Effect;
import backend.net.callback.AbstractNetworkRequestCallback;

import com.flurry.android.FlurryAgent;
import com.zalvetia.android.social.LoginListener;
import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookSession;

import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.adapters.ChooseAdapter;
import de.solralor.fun.ui.adapters.ChooseEntity;
import de.solralor.fun.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShowFrameActivity extends AdvertisementActivity {
    private static final String TAG = LogUtils.getLogTag(ShowFrameActivity.class);

    /**
     * Request codes let onActivityResult tell a gallery result from a camera result; the values
     * only need to differ.
     */
    private static final int GALLERY_PICKER_REQUEST = 123;
    private static final int CAMERA_PICKER_REQUEST = 321;

    /**
     * Positions of the entries in the photo chooser; they must match the order in which
     * choosePhotoListener adds its items (gallery, camera, Facebook).
     */
    private static final int GALLERY = 0;
    private static final int CAMERA = 1;
    private static final int FACEBOOK = 2;

    private ImageView frame;
    /**
     * Stays 0 until an id is read from the extras; onStart treats 0 as having no effect and
     * finishes. It is passed on to every follow-up screen.
     */
    private int frameId = 0;
    private Effect effect;
    /**
     * Set in onCameraClick before the camera starts and read back in onActivityResult, because the
     * camera writes to this location rather than returning the photo in the result data.
     */
    private Uri cameraUri;
    private Uri outputUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.show_frame_layout);

        // The HD build swaps in its own background.
        if(getResources().getBoolean(R.bool.is_HD_version)) findViewById(R.id.bkg_id).setBackgroundResource(R.drawable.bkg_platinum);

        frame = (ImageView) findViewById(R.id.showing_frame);

        // frame area is as wide as the screen with a 8:9 aspect ratio
   FrameLayout frameLayout = (FrameLayout) findViewById(R.id.show_frame_frame);
   ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();

   DisplayMetrics displaymetrics = new DisplayMetrics();
   getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

   layoutParams.width = displaymetrics.widthPixels;
   // Integer math multiplies before dividing, e.g. a width of 1080 px gives 1080*9/8 = 1215 px of
   // height.
   layoutParams.height = displaymetrics.widthPixels*9/8;

        initButtons();

        addDoButtonReaction(R.drawable.im_btn_choose_photo, choosePhotoListener);

        // Tapping the frame itself opens the same photo chooser as the button.
        findViewById(R.id.showing_frame).setOnClickListener(choosePhotoListener);

        Bundle extras = getIntent().getExtras();
        // Without extras no effect can be resolved; effect stays null and frameId stays 0, so
        // onStart then finishes the screen.
        if (extras == null) {
            showErrorDialog();
            return;
        }

        // Bundle.getInt returns 0 when the key is absent, which leaves frameId at 0.
        Integer effectId = extras.getInt("extra_effects_to_show");

        if (effectId == null) {
            showErrorDialog();
            return;
        }

        frameId = effectId;

        // May return null; then nothing is loaded here and onStart retries the lookup with
        // frameId.
        effect = P2FApplication.getInstance().getEffectById(frameId);

        if (effect != null)
        {
            // Tablets request the big frame asynchronously and get it in tabletCallback; other
            // devices decode the normal frame synchronously.
            boolean deviceIsTablet = Utils.isTablet(this);
            Log.i(TAG, "is device tablet? " + deviceIsTablet);
            // get frame bitmap
            // if device tablet, get big images
            if (deviceIsTablet)
                getBackend().getBitmap(effect.getBigFrameUrl(), true, tabletCallback);
        else
        {
            // else get normal images
            prepareBitmap(Utils.getBitmap(this, effect.getFrameUrl()));
        }
    }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reached after onCreate and on every return to the screen. A missing effect is looked up
        // again only when an id was read; with frameId 0 the screen closes.
        if (effect == null) {
            if (frameId == 0) {
                finish();
                return;
            }

            effect = P2FApplication.getInstance().getEffectById(frameId);
        }
        if (effect == null) {
            finish();
            return;
        }
        // The normal frame is shown on every start; on tablets tabletCallback replaces it with the
        // big frame when that arrives. A null bitmap closes the screen.
        Bitmap resp = Utils.getBitmap(this, effect.getFrameUrl());
        if(resp!=null) prepareBitmap(resp);
        else finish();

    }

    /**
     * Needs frame, which onCreate assigns before any bitmap is loaded.
     */
    public void prepareBitmap(Bitmap b)
    {
        frame.setImageBitmap(b);
    }

    /**
     * Builds a new dialog on each tap; the chosen row position is mapped to a source through the
     * GALLERY, CAMERA and FACEBOOK constants.
     */
    private View.OnClickListener choosePhotoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder build = new AlertDialog.Builder(ShowFrameActivity.this);
            build.setTitle(R.string.choose_a_photo);

            // Double-brace initialization: an anonymous ArrayList subclass fills itself, so the
            // add order sets the row positions 0, 1 and 2.
            List<ChooseEntity> items = new ArrayList<ChooseEntity>() {{
                add(new ChooseEntity(getString(R.string.gallery), R.drawable.im_btn_gallery));
                add(new ChooseEntity(getString(R.string.camera), R.drawable.im_btn_camera));
                add(new ChooseEntity(getString(R.string.facebook), R.drawable.im_btn_facebook_photo));
            }};

            ChooseAdapter adapter = new ChooseAdapter(ShowFrameActivity.this, items);

            build.setAdapter(adapter, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == GALLERY) {
                        onGalleryClick();
                    } else if (CAMERA == which) {
                        onCameraClick();
                    } else if (FACEBOOK == which) {
                        onFacebookClick();
                    }
                }
            }).create().show();
        }
    };

    private void onGalleryClick() {
        // The picked image comes back under GALLERY_PICKER_REQUEST as data.getData().
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PICKER_REQUEST);
    }

    private void onCameraClick() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // Creates an empty file in the external storage root (prefix, generated middle part,
            // .JPG) and hands its URI to the camera as EXTRA_OUTPUT. If creating the file fails,
            // the error is logged and the camera is not started.
            cameraUri = Uri.fromFile(File.createTempFile("tmp_p2f", ".JPG", Environment.getExternalStorageDirectory()));
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, CAMERA_PICKER_REQUEST);
        } catch (IOException e) {
            Log.e(TAG, "can't create temp file", e);
        }
    }

    private void onFacebookClick() {
        // A new Facebook helper is created on each click from the resource array. A session that
        // is already logged in goes straight to the album screen; otherwise the login flow runs,
        // each of its outcomes destroys the helper, and only a finished login opens the album
        // screen.
        final Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(this);

        if (facebook.getSession().isLoggedIn()) {
            startAlbumActivity();
        } else {
            facebook.getLoginHelper(new LoginListener.Default<FacebookSession>() {

                @Override
                public void onLoginFinished(FacebookSession session) {
                    facebook.destroy();
                    startAlbumActivity();
                }

                @Override
                public void onLoginCanceled(FacebookSession session) {
                    facebook.destroy();
                }

                @Override
                public void onLoginFailed(FacebookSession session, SocialException exception) {
                    facebook.destroy();
                }

            }).login();
        }
    }

    private void startAlbumActivity() {
        Intent facebookIntent = new Intent(this, FacebookAlbumActivity.class);
        // frameId travels as a string here, unlike the int extra sent in onActivityResult.
        facebookIntent.putExtra("facebook_frame_id_123d", String.valueOf(frameId));
        startActivity(facebookIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a canceled picker, are ignored. A gallery result
        // without data shows the error dialog and leaves inputUri null, so no screen is started. A
        // camera result logs an analytics event with device info and uses cameraUri.
        if (resultCode == RESULT_OK) {
            Uri inputUri = null;

            if (requestCode == GALLERY_PICKER_REQUEST) {
                if (data != null && data.getData() != null) {
                    inputUri = data.getData();
                } else {
                    showErrorDialog();
                }
            } else if (requestCode == CAMERA_PICKER_REQUEST) {
                FlurryAgent.logEvent(getString(R.string.picture_from_camera), Utils.getDeviceInfos(this));
                inputUri = cameraUri;
            }


            if (inputUri != null)
            {
                Intent i;
                // The HD build continues to area selection, the other build to the montage
                // preview, e.g. an HD build that picked a gallery photo opens
                // SelectAreaPhotoActivity.
                if (getResources().getBoolean(R.bool.is_HD_version))
                    i = new Intent(this, SelectAreaPhotoActivity.class);
                else
                    i = new Intent(this, PreviewMontageImageActivity.class);

                i.putExtra("extra_bitmap_photo_to_show", inputUri.toString());
                i.putExtra("extra_frame_id_to_show_photo", frameId);
                startActivity(i);
            }
        }
    }

    /**
     * parseMessage turns the backend reply into a bitmap by decoding the file path that
     * getResponse(msg) gives. inPurgeable lets the system drop the pixel memory under pressure and
     * decode again later; inInputShareable false makes the decoder keep its own copy of the input.
     * onSuccess ignores a null bitmap, so the normal frame stays.
     */
    private AbstractNetworkRequestCallback<Bitmap> tabletCallback = new AbstractNetworkRequestCallback<Bitmap>() {
        @Override
        public void onSuccess(Bitmap response) {
            if (response != null) {
                frame.setImageBitmap(response);
            }
        }

        @Override
        public Bitmap parseMessage(Message msg) throws Exception {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = false;

            return BitmapFactory.decodeFile(getResponse(msg), options);
        }
    };
}
