/*
 * Shows the signed-in user's Facebook albums and hands a chosen album on to
 * FacebookShowAlbumPhotosActivity, together with the frame ID received in the intent. onCreate
 * creates the Facebook wrapper and starts downloadAlbums, whose request fills the shared albums
 * list. The listener then either retries once after clearing the session or binds the list to
 * AlbumAdapter. The first row drawn with a cover starts one DownloadPhotoTask, which fetches cover
 * photo details for all albums into photoMap. Each arrival redraws the list so getView can load
 * and cache the cover bitmaps. When the photo screen returns RESULT_OK, this screen closes as
 * well.
 */
package de.solralor.fun.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import backend.LogUtils;
import backend.net.callback.AbstractBitmapNetworkRequestCallback;

import com.zalvetia.android.social.SocialException;
import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;
import com.parse.facebook.Util;

import de.solralor.fun.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Activity which display list of user's facebook albums
 */
public class FacebookAlbumActivity extends Photo2FunActivity implements OnItemClickListener {

    private static final String TAG = LogUtils.getLogTag(FacebookAlbumActivity.class);

    //adapter for list of albums
    private AlbumAdapter adapter;

    /**
     * Wrapper around the Facebook session and engine. It is created in onCreate and destroyed on
     * cancel, on close, or after the photo screen reports success.
     */
    private Facebook facebook;
    /**
     * Filled by the album request and read by the listener, onItemClick and the adapter; null
     * marks a failed download.
     */
    private List<Album> albums;
    /**
     * Cover photo details keyed by photo ID, filled by DownloadPhotoTask and read in getView to
     * find each album's cover picture.
     */
    private HashMap<String, Photo> photoMap;

    private ListView albumsList;

    /**
     * Request code used to recognise the photo screen's result.
     */
    private int ALBUM_PHOTO_REQUEST = 1;

    /**
     * Created at most once, by the first getView call for an album with a cover, and never reset,
     * so covers are fetched in a single pass.
     */
    private DownloadPhotoTask task;

    /**
     * Passed in by the caller and forwarded unchanged to the photo screen.
     */
    private String frameId;

    /**
     * Set once a failed download has been started again after a new login.
     */
    private boolean isDownloadRetried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_album_layout);
        initButtons();

        // get frame ID for album list to forward to next activity
        if (getIntent().getExtras() == null) {
            // Without the frame ID an error dialog is shown, but the album download below still
            // starts.
            showErrorDialog();
        } else {
            if (getIntent().getExtras().getString("facebook_frame_id_123d") != null) {
                frameId = getIntent().getExtras().getString("facebook_frame_id_123d");
            } else {
                showErrorDialog();
            }
        }

        Util.logd(TAG, "Facebook Constructor");
        Log.d(TAG, "Facebook Constructor");

        albumsList = (ListView) findViewById(R.id.album_list);

        // Created here, before downloadAlbums executes its first request on it.
        facebook = new Facebook(R.array.facebook);
        albumsList.setOnItemClickListener(this);

        // Created before any download, so DownloadPhotoTask and getView always find a map.
        photoMap = new HashMap<String, Photo>();

        Util.logd(TAG, "Facebook creation");
        Log.d(TAG, "Facebook creation");
        facebook.create(this);

        downloadAlbums();
    }

    @Override
    protected void onDestroy() {
        // Also when the screen is left without a picked photo.
        facebook.destroy();
        super.onDestroy();
    }

    /**
     * download albums of user, display them in the list
     */
    private void downloadAlbums() {
        facebook.execute(new Request<FacebookSession, FacebookEngine>() {

            @Override
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {
                boolean isErrorCaught = false;
                try {

                    Log.e(TAG, "try download ablums");
                    // Albums of the signed-in account, requested through the "me" alias.
                    albums = engine.albums(session, "me");
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    Log.e(TAG, "error download albums. Error IOException occurred.");
                    isErrorCaught = true;
                    Log.e(TAG, ioException.getLocalizedMessage() + "");

                    // A failed request clears the stored session so the next attempt starts with a
                    // new login.
                    facebook.clearSession();
                    System.err.println(ioException.getLocalizedMessage());
                } catch (SocialException socialException) {
                    socialException.printStackTrace();
                    Log.e(TAG, "error download albums. Error SocialException occurred.");
                    isErrorCaught = true;
                    Log.e(TAG, socialException.getLocalizedMessage() + "");

                    facebook.clearSession();
                    System.err.println(socialException.getLocalizedMessage());
                } finally {
                    // Both handled failures end with albums null, which the listener reads as
                    // failure; other exceptions leave the field as it was and propagate out of
                    // run.
                    if (isErrorCaught) {
                        Log.e(TAG, "error occurr. set albums null");
                        albums = null;
                    }
                }
            }
        }, new RequestListener.Default<FacebookSession, FacebookEngine>() {

            @Override
            public void onCancelled(FacebookEngine engine, FacebookSession session) {
                // A cancelled request closes the wrapper and the screen.
                facebook.destroy();
                FacebookAlbumActivity.this.finish();
            }

            @Override
            public void onPostExecute(FacebookEngine engine, FacebookSession session) {

                // On failure the user is told the session was cleared, and the download starts
                // again from scratch, once: failing again after the new login closes the screen.
                if (albums == null) {
                    Log.e(TAG, "albums sre null. session will be cleared and trying again");
                    //notify user about deleting session, when error occurr
                    Toast.makeText(FacebookAlbumActivity.this, R.string.clear_session, Toast.LENGTH_SHORT).show();
                    facebook.clearSession();
                    if (isDownloadRetried) {
                        FacebookAlbumActivity.this.finish();
                    } else {
                        isDownloadRetried = true;
                        downloadAlbums();
                    }

                } else {

                    // An empty album list sets no adapter, so the list stays blank.
                    if (albums.size() != 0) {
                        Log.e(TAG, "albums aren't null. set there to adapter");
                        adapter = new AlbumAdapter(FacebookAlbumActivity.this, albums);
                        albumsList.setAdapter(adapter);

                        Log.i(TAG, albums.size() + "");
                    }

                }
            }

        });

    }


    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes albums directly, since the adapter was built over the same list.
        Album clickedAlbum = albums.get(position);

        // The count is text; a null count or "0" shows a toast instead of opening the photo
        // screen.
        if (!(clickedAlbum.getCount() == null) && !clickedAlbum.getCount().equals("0")) {
            Intent intent = new Intent(FacebookAlbumActivity.this, FacebookShowAlbumPhotosActivity.class);
            if (clickedAlbum.getId() == null) {
                //album id is missing, notify user
                showErrorDialog();
            }
            intent.putExtra("extra_album_id_to_show_photos", clickedAlbum.getId());
            intent.putExtra("facebook_frame_id_123d", frameId);
            // The result comes back in onActivityResult under ALBUM_PHOTO_REQUEST.
            startActivityForResult(intent, ALBUM_PHOTO_REQUEST);
        } else {
            Toast.makeText(FacebookAlbumActivity.this, R.string.empty_album, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other request or result code keeps this list open for another choice.
        if (requestCode == ALBUM_PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {
                facebook.destroy();
                //finish this activity
                FacebookAlbumActivity.this.finish();
            }
        }
    }

    /**
     * Download info about photo for album cover
     */
    private class DownloadPhotoTask extends AsyncTask<Album, Photo, Photo> {

        /**
         * Runs on a worker thread, fetching the cover photo details of every passed album in turn
         * and publishing each one as soon as it arrives. Albums without a cover are skipped, and a
         * failing fetch is only logged, so one bad cover does not stop the rest.
         */
        @Override
        protected Photo doInBackground(Album... params) {
            if (params.length == 0) {
                return null;
            }
            if (facebook.getEngine().isCreated()) {
                for (Album album : params) {
                    if (album != null) {
                        try {
                            if (album.getCoverPhoto() == null || album.getCoverPhoto().length() == 0) {
                                continue;
                            }
                            Log.e(TAG, "cover photo link : " + album.getCoverPhoto());
                            Photo picture = facebook.getEngine().getPhoto(facebook.getSession(), album.getCoverPhoto());

                            publishProgress(picture);
                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage() + "");
                            Log.e(TAG, "exception occurr while downloading picture id " + album.getCoverPhoto());
                            Log.e(TAG, "if error occurr, cover will not be shown");

                        }

                    }
                }
            } else {
                Log.e(TAG, "facebook not created");
                return null;
            }
            // The returned Photo carries nothing; onPostExecute only uses the call to refresh the
            // list, while null marks no albums or an engine not yet created.
            return new Photo();

        }

        @Override
        protected void onProgressUpdate(Photo... values) {
            if (values.length == 0) {
                showErrorDialog();
            }
            // Runs on the UI thread. Storing the photo under its ID and notifying the adapter
            // makes getView run again, and getView then starts loading that cover's bitmap.
            photoMap.put(values[0].getId(), values[0]);
            adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Photo result) {
            // A final redraw once every cover has been requested.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter for list of albums
     */
    private class AlbumAdapter extends ArrayAdapter<Album> {

        /**
         * Same list as the outer albums field, kept for position lookups in getView.
         */
        List<Album> albums;
        Context context;


        /**
         * The context is passed on to the bitmap callback in getView.
         */
        public AlbumAdapter(Context context, List<Album> objects) {
            super(context, R.layout.album_item, objects);
            this.albums = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are recycled, so every view below is reset for the album at this position.
                convertView = getLayoutInflater().inflate(R.layout.album_item, parent, false);

            }
            final Album album = albums.get(position);

            // The first album with a cover to be drawn starts the single cover download for the
            // whole list.
            if (album.getCoverPhoto() != null && task == null) {
                task = new DownloadPhotoTask();

                Album albumParams[] = new Album[albums.size()];
                task.execute(albums.toArray(albumParams));
            }
            final ImageView coverImage = (ImageView) convertView.findViewById(R.id.cover_album);
            final View rowView = convertView;

            TextView albumName = (TextView) convertView.findViewById(R.id.album_name);
            albumName.setText(album.getName());

            // The count must be null or decimal text; null or 0 shows a count of 0 and makes the
            // row unclickable.
            if (album.getCount() == null || Integer.parseInt(album.getCount()) == 0) {
                TextView albumCount = (TextView) convertView.findViewById(R.id.album_count);
                albumCount.setText(getString(R.string.album_count_string, "0"));
                convertView.setClickable(false);
            } else {
                TextView albumCount = (TextView) convertView.findViewById(R.id.album_count);
                albumCount.setText(getString(R.string.album_count_string, album.getCount()));
            }

            // The tag records which album the row currently shows, and the bitmap callback checks
            // it.
            convertView.setTag(album);

            // A bitmap already cached on the album is reused; otherwise the image is cleared so a
            // recycled row shows no stale cover.
            if (album.getBitmap() != null) {

                coverImage.setImageBitmap(album.getBitmap());

            } else {
                coverImage.setImageBitmap(null);

                if (album.getCoverPhoto() != null) {

                    // Nothing is requested until DownloadPhotoTask has delivered this album's
                    // cover details; its progress update redraws the row later.
                    if (photoMap.containsKey(album.getCoverPhoto())) {

                        // Loads the cover photo's picture through the backend; on success the
                        // bitmap is cached on the album, so later redraws use it directly.
                        getBackend().getBitmap(photoMap.get(album.getCoverPhoto()).getPicture(), false, new AbstractBitmapNetworkRequestCallback(context) {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                // the row view may have been recycled for another album meanwhile
                                if (rowView.getTag().equals(album)) {
                                    album.setBitmap(bitmap);
                                    coverImage.setImageBitmap(bitmap);
                                }
                            }
                        });

                    }
                }


            }
            return convertView;
        }


    }

}
