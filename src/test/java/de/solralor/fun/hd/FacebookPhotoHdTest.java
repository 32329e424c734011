/*
 * Drives the HD build from the frame screen through a Facebook login, the album list and the photo
 * grid, and checks where a tapped photo leads. The test logs in with a code from the host's fake
 * graph, opens the second album, taps the first photo and expects the select-area screen. That
 * screen must carry the photo's URL and the frame screen's effect id, and must only count as done
 * once its photo has loaded. A new AppHost is built before the test and stopped after it, and the
 * test fails at once unless the HD resource flag is set.
 */
package de.solralor.fun.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.facebook.FacebookSteps;
import de.solralor.fun.ui.FacebookAlbumActivity;
import de.solralor.fun.ui.FacebookShowAlbumPhotosActivity;
import de.solralor.fun.ui.SelectAreaPhotoActivity;
import de.solralor.fun.ui.ShowFrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook albums in the HD program: a photo picked from a Facebook album goes on to the select-area step. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPhotoHdTest {

    /**
     * Built again for each test, so no activity stack or server state carries over from one test
     * to the next.
     */
    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void pickedPhotoGoesOnToSelectArea() {
        ShowFrameActivity frame = FacebookSteps.openFrameScreen(host);
        assertTrue(frame.getResources().getBoolean(R.bool.is_HD_version));
        // A session kept from a former test in the same process would skip the login dialog, and
        // loginToAlbums asserts that the dialog is showing.
        FacebookSteps.forgetSession(frame);
        FacebookAlbumActivity albums = FacebookSteps.loginToAlbums(host, frame);
        ListView list = albums.findViewById(R.id.album_list);
        FacebookSteps.untilShown(host, list);
        // Position 1 is the second album row, and the same number is passed as the row id.
        list.performItemClick(list.getChildAt(1), 1, 1);
        FacebookShowAlbumPhotosActivity photos = host.until(FacebookShowAlbumPhotosActivity.class);
        GridView grid = photos.findViewById(R.id.photo_list);
        FacebookSteps.untilShown(host, grid);
        // The first cell of the grid, at position 0 with id 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        SelectAreaPhotoActivity select = host.until(SelectAreaPhotoActivity.class);
        assertEquals("https://graph.facebook.com/images/garden.jpg",
                select.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
        // The frame screen's effect id must reach the select screen under a different extra name.
        assertEquals(frame.getIntent().getIntExtra("extra_effects_to_show", 0),
                select.getIntent().getIntExtra("extra_frame_id_to_show_photo", 0));
        ImageView photo = select.findViewById(R.id.photo_showing_frame);
        // The select screen only counts as ready once the photo has loaded into the view and the
        // Do button takes taps.
        host.until(() -> photo.getDrawable() != null && select.getDoButton().isClickable());
    }
}
