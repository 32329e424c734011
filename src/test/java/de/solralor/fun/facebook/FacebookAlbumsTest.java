/*
 * Robolectric tests that walk the Facebook album path from the frame screen. The path runs through
 * login, the album list with photo counts and cover thumbnails, an album's photo grid, and the
 * picked photo passed on to the preview screen. Other tests cover what happens when the graph stub
 * refuses a token or a read, and when the user leaves by back or denies a new login. Before each
 * test the frame screen is opened and its stored session forgotten, so every test starts logged
 * out. The host's graph stub supplies all albums and photos and can be told to refuse given reads.
 */
package de.solralor.fun.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvetia.android.social.facebook.Facebook;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.FacebookAlbumActivity;
import de.solralor.fun.ui.FacebookShowAlbumPhotosActivity;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.ShowFrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The user's Facebook albums, an album's photos and the picked photo's way on. */
@RunWith(RobolectricTestRunner.class)
public class FacebookAlbumsTest {

    /**
     * Fresh for each test; its graph stub is the server every Facebook call here reaches.
     */
    private AppHost host;
    /**
     * The screen every test starts from and, in several tests, must end on again.
     */
    private ShowFrameActivity frame;

    @Before
    public void openFrameScreen() throws Exception {
        host = new AppHost();
        frame = FacebookSteps.openFrameScreen(host);
        FacebookSteps.forgetSession(frame);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Returns the bitmap in the row's image view, or null while nothing is drawn yet. The cast
     * assumes the drawable, once set, is a BitmapDrawable.
     */
    private static Bitmap shown(View row, int imageId) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) row.findViewById(imageId)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedPhotoGoesOnToThePreview() {
        FacebookAlbumActivity albums = FacebookSteps.loginToAlbums(host, frame);
        ListView list = albums.findViewById(R.id.album_list);
        FacebookSteps.untilShown(host, list);
        // The stub's three albums, in order, with 3, 2 and 0 photos.
        assertEquals(3, list.getChildCount());
        assertEquals("Summer trip", text(list.getChildAt(0), R.id.album_name));
        assertEquals("3 photos", text(list.getChildAt(0), R.id.album_count));
        assertEquals("2 photos", text(list.getChildAt(1), R.id.album_count));
        assertEquals("0 photos", text(list.getChildAt(2), R.id.album_count));
        // covers: the thumbnail of each album's first photo
        host.until(() -> shown(list.getChildAt(0), R.id.cover_album) != null
                && shown(list.getChildAt(1), R.id.cover_album) != null);
        // Covers load in the background, so only the first two albums' covers are waited for; the
        // empty third album is left out of the wait.
        assertEquals(130, shown(list.getChildAt(0), R.id.cover_album).getWidth());

        // Clicking the empty album only shows the empty_album toast and keeps the albums screen
        // current.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(albums.getString(R.string.empty_album), ShadowToast.getTextOfLatestToast());
        assertSame(albums, host.current());

        list.performItemClick(list.getChildAt(0), 0, 0);
        FacebookShowAlbumPhotosActivity photos = host.until(FacebookShowAlbumPhotosActivity.class);
        GridView grid = photos.findViewById(R.id.photo_list);
        FacebookSteps.untilShown(host, grid);
        assertEquals(3, grid.getChildCount());
        // The last cell's thumbnail is waited for, so the grid has finished loading before the
        // click.
        host.until(() -> shown(grid.getChildAt(2), R.id.photo_frame) != null);

        // The second photo is picked. Its URL goes to the preview as extra_bitmap_photo_to_show.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        assertEquals("https://graph.facebook.com/images/mountains.jpg",
                preview.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
        // The frame id moves from the frame screen's extra_effects_to_show to
        // extra_frame_id_to_show_photo unchanged.
        assertEquals(frame.getIntent().getIntExtra("extra_effects_to_show", 0),
                preview.getIntent().getIntExtra("extra_frame_id_to_show_photo", 0));
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        host.until(() -> image.getDrawable() != null);
        // The preview loads the picked image from that URL and shows it 400 pixels wide.
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** The albums opened with a token the server no longer takes, up to the new login it asks for. */
    private FacebookAlbumActivity openAlbumsWithRefusedToken() {
        // A helper bound to the frame screen puts a token the stub never issued into the session,
        // so the albums screen's first read is refused.
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(frame);
        facebook.getSession().setAccessToken("expired");
        // Choice 2 on the frame screen opens the albums screen, whose first read uses that token.
        FacebookSteps.choosePhoto(host, frame, 2);
        FacebookAlbumActivity albums = host.until(FacebookAlbumActivity.class);
        host.until(FacebookSteps::loginShowing);
        assertEquals(albums.getString(R.string.clear_session), ShadowToast.getTextOfLatestToast());
        return albums;
    }

    @Test
    public void refusedTokenClearsSessionAndLogsInAgain() {
        FacebookAlbumActivity albums = openAlbumsWithRefusedToken();
        // Completing the new login with a freshly issued code lets the album read succeed, so all
        // three albums appear.
        FacebookSteps.reach(FacebookSteps.CALLBACK + "?code=" + host.graph.issueCode());
        ListView list = albums.findViewById(R.id.album_list);
        FacebookSteps.untilShown(host, list);
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void readsThatFailAgainAfterANewLoginCloseTheirScreen() {
        FacebookAlbumActivity albums = FacebookSteps.loginToAlbums(host, frame);
        ListView list = albums.findViewById(R.id.album_list);
        FacebookSteps.untilShown(host, list);
        // From here on, photo reads are refused even after a new login, so the photo screen's read
        // fails twice.
        host.graph.refuse("photos");
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.until(FacebookShowAlbumPhotosActivity.class);
        loginAgainAfterTheFailure(albums);
        // The second failure closes the photo screen and leaves the albums screen current.
        host.until(() -> host.current() == albums);

        host.graph.refuse("albums");
        // Albums are now refused too, so reopening them leads to the same double failure, which
        // this time closes the albums screen.
        albums.onBackPressed();
        FacebookAlbumActivity again = FacebookSteps.loginToAlbums(host, frame);
        loginAgainAfterTheFailure(again);
        host.until(() -> host.current() == frame);
    }

    /** The failed read has cleared the session and asks for a login, which the user gives. */
    private void loginAgainAfterTheFailure(Activity screen) {
        host.until(() -> screen.getString(R.string.clear_session).equals(ShadowToast.getTextOfLatestToast())
                && FacebookSteps.loginShowing());
        // Cleared so the next wait for clear_session cannot match this failure's toast.
        ShadowToast.reset();
        FacebookSteps.reach(FacebookSteps.CALLBACK + "?code=" + host.graph.issueCode());
    }

    @Test
    public void leavingByBackReleasesTheFacebookConnection() {
        FacebookAlbumActivity albums = FacebookSteps.loginToAlbums(host, frame);
        FacebookSteps.untilShown(host, (ListView) albums.findViewById(R.id.album_list));
        albums.onBackPressed();
        host.until(() -> host.current() == frame);

        // Reads the albums screen's private facebook field. After back, its engine must no longer
        // be created.
        assertFalse(((Facebook) ReflectionHelpers.getField(albums, "facebook")).getEngine().isCreated());
    }

    @Test
    public void deniedLoginClosesTheAlbums() {
        openAlbumsWithRefusedToken();
        // Denying the new login finishes the albums screen and returns to the frame screen.
        FacebookSteps.reach(FacebookSteps.CALLBACK + "?error=access_denied");
        host.until(() -> host.current() == frame);
    }
}
