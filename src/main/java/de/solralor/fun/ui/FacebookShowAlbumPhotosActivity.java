/*
 * Shows the photos of one Facebook album in a grid and opens the next screen for the photo the
 * user taps. onCreate reads the album and frame ids from the intent extras, creates the Facebook
 * helper and starts downloadPhotoList, whose request fills the shared photos list. When the
 * request finishes, its listener attaches a bitmap to each Photo, from Utils or from the backend,
 * and sets a PhotoAdapter on the grid. The adapter holds the same list, so getView and onItemClick
 * index the photos the request loaded. onItemClick picks the next activity from a boolean
 * resource, passes on the photo source and frame id, and closes this screen.
 */
package de.solralor.fun.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.R;
import de.solralor.fun.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FacebookShowAlbumPhotosActivity extends Photo2FunActivity implements OnItemClickListener {

    private static final String TAG = LogUtils.getLogTag(FacebookShowAlbumPhotosActivity.class);

    private GridView photoList;
    private List<Photo> photos;
    private Facebook facebook;
    private String albumId;
    private PhotoAdapter adapter;
    /**
     * Kept as the raw extra string and parsed to an Integer only in onItemClick.
     */
    private String frameId;

    /**
     * Set once a failed fetch has been started again after a new login.
     */
    private boolean isDownloadRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_photo_layout);

        // Assigned before any early return, so the destroy call in onDestroy still finds the
        // helper set after an error exit.
        facebook = new Facebook(R.array.facebook);

        photoList = (GridView) findViewById(R.id.photo_list);

        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            showErrorDialog();
            return;
        }

        // Registered only after the extras bundle is known to be present.
        photoList.setOnItemClickListener(this);

        albumId = extras.getString("extra_album_id_to_show_photos");
        frameId = extras.getString("facebook_frame_id_123d");

        // Both extras are required: if either is missing, the error dialog is shown and neither
        // create nor the download runs.
        if (albumId == null || frameId == null) {
            showErrorDialog();
            return;
        }

        // Runs before downloadPhotoList, so the request is executed on a created helper.
        facebook.create(this);

        downloadPhotoList();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen is left without a tapped photo.
        facebook.destroy();
        super.onDestroy();
    }

    /**
     * A null photos list at onPostExecute means the fetch failed. The session is then cleared and
     * this method runs again with a new request, once: failing again after the new login closes
     * the screen.
     */
    private void downloadPhotoList() {
        facebook.execute(new Request<FacebookSession, FacebookEngine>() {

            // Belongs to each new Request object, so a retry starts again with the flag false.
            boolean isErrorCaught = false;
            @Override
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {

                try {
                    // A new list is made on every run and the engine fills it in place.
                    photos = new ArrayList<Photo>();
                    engine.getPhotoForAlbum(session, photos, albumId, "0", "5000");
                    Log.e(TAG, "Download album id " + albumId);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG,"IOException found album id is"+ albumId);

                    isErrorCaught=true;

                    System.err.println(e.getLocalizedMessage());
                } catch (SocialException e) {
                    e.printStackTrace();
                    Log.e(TAG, "SocialException found");

                    isErrorCaught=true;

                    System.err.println(e.getLocalizedMessage());
                } finally {

                    // Any caught IOException or SocialException ends with photos set to null,
                    // which is the signal onPostExecute checks. Other exceptions are not caught
                    // here.
                    if (isErrorCaught) {
                        Log.e(TAG, "error caught. photos set null. reaction below.");
                        photos = null;
                    }
                }
            }

        }, new RequestListener.Default<FacebookSession, FacebookEngine>() {

            @Override
            public void onCancelled(FacebookEngine engine, FacebookSession session) {

                // Cancelling releases the helper and closes the screen without a result.
                facebook.destroy();
                finish();
            }

            @Override
            public void onPostExecute(FacebookEngine engine, FacebookSession session) {
                Log.e(TAG, "download album success. photos null? "+(photos == null));
                if (photos == null) {

                    Toast.makeText(FacebookShowAlbumPhotosActivity.this, R.string.clear_session,
                            Toast.LENGTH_SHORT).show();

                    Log.e(TAG, "yes, photos are null. cleaning session and try again...");

                    // The session is cleared on both the first and the second failure. On the
                    // first, isDownloadRetried goes from false to true and a new request starts.
                    // On the second, the flag is already true, so the screen finishes.
                    facebook.clearSession();
                    if (isDownloadRetried) {
                        finish();
                    } else {
                        isDownloadRetried = true;
                        downloadPhotoList();
                    }

                } else {

                    Log.e(TAG, "photos aren't null. Try download photos previews. It may take a while if there aren't in cache");

                    // The progress dialog opens only at index 0, so an empty album shows no dialog
                    // and just gets an empty adapter below.
                    for (int i = 0; i < photos.size(); i++) {
                        if (i == 0) {
                            showProgressDialog();
                        }
                        final Photo photo = photos.get(i);

                        final int finalIPosition = i;

                        // A bitmap found by the photo's source is used directly. Otherwise the
                        // photo's picture value is fetched through the backend.
                        final Bitmap bitmap = Utils.getBitmap(FacebookShowAlbumPhotosActivity.this, photo.getSource());
                        if (bitmap == null) {
                            getBackend().getBitmap(photo.getPicture(), true, new AbstractBitmapNetworkRequestCallback(
                                    FacebookShowAlbumPhotosActivity.this) {

                                @Override
                                public void onSuccess(Bitmap response) {
                                    // Only the callback for the last index refreshes the grid and
                                    // dismisses the dialog. Callbacks for earlier indices only
                                    // store their bitmap on the Photo.
                                    if (finalIPosition == photos.size() - 1) {
                                        adapter.notifyDataSetChanged();
                                        dismissDialog();
                                    }
                                    photo.setBitmap(response);
                                }
                            });
                        } else {
                            // When the last photo has a cached bitmap, the adapter is created here
                            // so that notifyDataSetChanged has a target. For example, with three
                            // cached photos, index 2 creates the adapter, refreshes the grid and
                            // dismisses the dialog, and the check after the loop then finds the
                            // adapter already set.
                            if (finalIPosition == photos.size() - 1) {
                                if (adapter == null) {
                                    Log.e(TAG, "adapter is null. created");
                                    adapter = new PhotoAdapter(FacebookShowAlbumPhotosActivity.this, photos);
                                    photoList.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();
                                dismissDialog();
                            }
                            photo.setBitmap(bitmap);
                        }
                    }

                    // In every other case the adapter is created after the loop. getView shows any
                    // bitmap already stored on a Photo and fetches the rest.
                    if (adapter == null) {
                        adapter = new PhotoAdapter(FacebookShowAlbumPhotosActivity.this, photos);
                        Log.e(TAG, "creating adapter");
                        Log.e(TAG, "adapter is null. created");
                        photoList.setAdapter(adapter);
                    }

                    Log.i(TAG, "" + photos.size());
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position indexes the same list the adapter displays.
        final Photo clickedPhoto = photos.get(position);

        Log.i(TAG, "onItemClick" + clickedPhoto.getId());

        Intent intent;
        if (getResources().getBoolean(R.bool.is_HD_version)) {
            intent = new Intent(FacebookShowAlbumPhotosActivity.this, SelectAreaPhotoActivity.class);

        } else {
            intent = new Intent(FacebookShowAlbumPhotosActivity.this, PreviewMontageImageActivity.class);

        }

        Log.i(TAG, clickedPhoto.getSource());
        intent.putExtra("extra_bitmap_photo_to_show", clickedPhoto.getSource());
        // Integer.valueOf throws NumberFormatException if the frame extra is not numeric.
        intent.putExtra("extra_frame_id_to_show_photo", Integer.valueOf(frameId));

        startActivity(intent);
        // The result is set before finish, so the calling activity receives RESULT_OK.
        setResult(Activity.RESULT_OK);

        // The helper is released here and again by onDestroy when the activity is torn down.
        facebook.destroy();
        finish();
    }

    private class PhotoAdapter extends ArrayAdapter<Photo> {

        private List<Photo> photos;
        private Context context;
        /**
         * Pixel amount subtracted from the screen width before it is split into four equal cells.
         */
        private int offset;

        public PhotoAdapter(Context context, List<Photo> objects) {
            super(context, R.layout.photo_item, objects);
            photos = objects;
            this.context = context;
            offset = context.getResources().getInteger(R.integer.facebook_photo_offset);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.photo_item, parent, false);
            }

            final Photo photo = photos.get(position);

            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            final ImageView photoImage = (ImageView) convertView.findViewById(R.id.photo_frame);
            final ViewGroup.LayoutParams params = photoImage.getLayoutParams();
            final View finalConverView = convertView;
            // Cells are square. For example, a width of 1080 with an offset of 40 gives (1080 -
            // 40) / 4 = 260 pixels for both width and height.
            params.width = (metrics.widthPixels - offset) / 4;
            params.height = (metrics.widthPixels - offset) / 4;
            photoImage.setLayoutParams(params);

            // The tag records which Photo a recycled view currently holds. The asynchronous
            // callback compares against it, so a view that has been reused for another position
            // does not get this photo's bitmap.
            convertView.setTag(photo);

            if (photo.getBitmap() != null) {
                Log.w(TAG, " photo not in cache");
                if(convertView.getTag().equals(photo)){
                    photoImage.setImageBitmap(photo.getBitmap());
                }
            } else {
                // The full source image is fetched and stored on the Photo, so later getView calls
                // for this photo use the stored bitmap instead of making a new request.
                getBackend().getBitmap(photo.getSource(), true, new AbstractBitmapNetworkRequestCallback(
                        FacebookShowAlbumPhotosActivity.this) {
                    @Override
                    public void onSuccess(Bitmap response) {
                        // A null response is ignored, and the bitmap is applied only if the view
                        // still holds this photo.
                        if (response != null && finalConverView.getTag().equals(photo)) {
                            photo.setBitmap(response);
                            photoImage.setImageBitmap(response);
                        }
                    }

                });
            }

            return convertView;
        }
    }
}
