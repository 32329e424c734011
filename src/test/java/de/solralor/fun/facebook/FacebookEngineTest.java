/*
 * Robolectric tests that call FacebookEngine directly inside one Request run through
 * Facebook.execute against the host's graph stub. The request fetches the user and the user's
 * picture URL, then friends both whole and paged, and albums paged. It also creates an album,
 * uploads a picture into it and posts a picture to the wall. Results are gathered inside the
 * request and checked only after onPostExecute has fired, so each assertion reads state the
 * request has finished writing.
 */
package de.solralor.fun.facebook;

import static de.solralor.fun.facebook.FacebookSteps.CALLBACK;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.zalvetia.android.social.facebook.Facebook;
import com.zalvetia.android.social.facebook.FacebookEngine;
import com.zalvetia.android.social.facebook.FacebookSession;
import com.zalvetia.android.social.facebook.model.Album;
import com.zalvetia.android.social.facebook.model.Friend;
import com.zalvetia.android.social.facebook.model.Photo;
import com.zalvetia.android.social.facebook.model.User;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.ShowFrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.GraphServer;

/** The engine's calls that no screen uses yet, run through Facebook.execute as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class FacebookEngineTest {

    private AppHost host;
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

    /** Runs the request through a screen's Facebook helper, logging in first as the user would. */
    private void execute(Request<FacebookSession, FacebookEngine> request) {
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(frame);
        // Set only in onPostExecute; the wait below blocks on it so results are complete before
        // any assertion.
        AtomicBoolean done = new AtomicBoolean();
        facebook.execute(request, new RequestListener.Default<FacebookSession, FacebookEngine>() {
            @Override
            public void onPostExecute(FacebookEngine engine, FacebookSession session) {
                done.set(true);
            }
        });
        // The helper asks for a login first, and reaching the callback with an issued code
        // completes it so the request can run.
        FacebookSteps.reach(CALLBACK + "?code=" + host.graph.issueCode());
        host.until(done::get);
        // Releases the helper once the request has finished.
        facebook.destroy();
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes, used as upload payloads.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void userPictureFriendsAlbumAndWallPicture() throws Exception {
        File picture = new File(frame.getCacheDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png(60, 40));
        }
        // Filled in the order user, picture URL, friends, new album, album upload, wall upload,
        // matching indexes 0 to 5 below.
        List<Object> results = new ArrayList<>();
        List<Friend> paged = new ArrayList<>();
        List<Album> pagedAlbums = new ArrayList<>();
        execute(new Request<FacebookSession, FacebookEngine>() {
            @Override
            public void run(FacebookEngine engine, FacebookSession session) throws Exception {
                User user = engine.user(session, "me");
                results.add(user);
                results.add(engine.userPicture(session, user.getId()));
                results.add(engine.friends(session, "me"));
                int offset = 0;
                // Pages of two friends: the loop keeps asking while the call returns true, with
                // offsets 0, 2, 4 and so on. The five friends expected below all end up in paged.
                while (engine.friends(session, paged, "me", String.valueOf(offset), "2")) {
                    offset += 2;
                }
                // The same paging with one album per page, which ends with three albums in
                // pagedAlbums.
                for (offset = 0; engine.albums(session, pagedAlbums, "me", String.valueOf(offset), "1"); offset++) {
                }
                Album album = engine.createAlbum(session, "me", "Montages");
                results.add(album);
                // The album upload takes raw PNG bytes, while the wall upload below takes a file.
                results.add(engine.postPictureToAlbum(session, "into the new album", album.getId(), "image/png", png(20, 20)));
                results.add(engine.postPictureToWall(session, "on the wall", "me", "image/png", picture));
            }
        });

        User user = (User) results.get(0);
        assertEquals(host.graph.userId(), user.getId());
        assertEquals("Alex Tester", user.getName());
        assertEquals("Alex", user.getFirstName());
        assertEquals("Tester", user.getLastName());
        // The picture result is a URL string built from the user id.
        assertEquals("https://graph.facebook.com/" + user.getId() + "/picture", results.get(1));
        @SuppressWarnings("unchecked")
        List<Friend> friends = (List<Friend>) results.get(2);
        assertEquals(5, friends.size());
        assertEquals("Bea Example", friends.get(0).getName());
        assertEquals(5, paged.size());
        assertEquals("Fay Demo", paged.get(4).getName());
        assertEquals(3, pagedAlbums.size());

        Album album = (Album) results.get(3);
        assertEquals(1, host.graph.createdAlbums().size());
        assertEquals(album.getId(), host.graph.createdAlbums().get(0).getId());
        assertEquals("Montages", host.graph.createdAlbums().get(0).getName());
        // The first upload into the new album must be the photo returned by the album upload.
        assertEquals(((Photo) results.get(4)).getId(), host.graph.uploads(album.getId()).get(0).getId());

        // Uploads are listed in order, album photo first and wall photo second, so index 1 is the
        // wall one.
        GraphServer.Photo wall = host.graph.uploads().get(1);
        assertEquals(((Photo) results.get(5)).getId(), wall.getId());
        assertEquals("on the wall", wall.getMessage());
        assertEquals(60, wall.getWidth());
        // The wall picture keeps the file's width of 60, and the stub files it in an album of type
        // app.
        assertEquals("app", wall.getAlbum().getType());
    }
}
