/*
 * Robolectric tests for the OAuth login started by the frame screen's Facebook choice. They check
 * the login page's endpoint and query parameters, and that an issued code opens the albums screen
 * and keeps the session for the next visit. They also cover three ways the login ends without a
 * session: denial, a code the stub never issued, and back on the login dialog. Each test starts
 * from the frame screen with its session forgotten.
 */
package de.solralor.fun.facebook;

import static de.solralor.fun.facebook.FacebookSteps.CALLBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;

import com.zalvetia.android.social.facebook.Facebook;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.FacebookAlbumActivity;
import de.solralor.fun.ui.ShowFrameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The Facebook login that the frame screen's Facebook choice starts. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {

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

    /**
     * Reads the login state through a new helper bound to the frame screen rather than through any
     * helper the screens hold.
     */
    private boolean loggedIn() {
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(frame);
        return facebook.getSession().isLoggedIn();
    }

    @Test
    public void codeIsExchangedForTokenAndSessionIsKept() {
        FacebookSteps.choosePhoto(host, frame, 2);
        Uri page = Uri.parse(shadowOf(FacebookSteps.loginPage()).getLastLoadedUrl());
        // Clearing the query leaves only the login endpoint to compare.
        assertEquals("https://m.facebook.com/dialog/oauth", page.buildUpon().clearQuery().toString());
        assertEquals("100000000000001", page.getQueryParameter("client_id"));
        assertEquals(CALLBACK, page.getQueryParameter("redirect_uri"));
        // A code the stub issued is accepted at the exchange, which opens the albums screen.
        FacebookSteps.reach(CALLBACK + "?code=" + host.graph.issueCode());
        FacebookAlbumActivity albums = host.until(FacebookAlbumActivity.class);
        assertTrue(loggedIn());
        // The frame screen holds the frame id as an int, but it reaches the albums screen as a
        // string under facebook_frame_id_123d.
        assertEquals(String.valueOf(frame.getIntent().getIntExtra("extra_effects_to_show", 0)),
                albums.getIntent().getStringExtra("facebook_frame_id_123d"));

        // back on the frame screen, the kept session goes straight to the albums
        albums.finish();
        host.until(() -> host.current() == frame);
        FacebookSteps.choosePhoto(host, frame, 2);
        // No dialog has been shown since the frame's choice menu, so the kept session skips the
        // login page entirely.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowDialog.getLatestDialog());
        host.until(FacebookAlbumActivity.class);
    }

    private void assertLoginEnded(Dialog login) {
        // Waits for background work so the exchange or teardown has finished before the dialog and
        // session are checked.
        host.afterBackgroundWork();
        assertFalse(login.isShowing());
        assertFalse(loggedIn());
        assertSame(frame, host.current());
    }

    @Test
    public void denialEndsLogin() {
        FacebookSteps.choosePhoto(host, frame, 2);
        Dialog login = ShadowDialog.getLatestDialog();
        FacebookSteps.reach(CALLBACK + "?error=access_denied&error_reason=user_denied");
        assertLoginEnded(login);
    }

    @Test
    public void codeTheServerRefusesEndsLogin() {
        FacebookSteps.choosePhoto(host, frame, 2);
        Dialog login = ShadowDialog.getLatestDialog();
        // The stub never issued this code, so the exchange fails and no session is stored.
        FacebookSteps.reach(CALLBACK + "?code=not-issued");
        assertLoginEnded(login);
    }

    @Test
    public void closingTheLoginPageEndsLogin() {
        FacebookSteps.choosePhoto(host, frame, 2);
        Dialog login = ShadowDialog.getLatestDialog();
        // Back on the login dialog ends the login the same way a denial does.
        login.onBackPressed();
        assertLoginEnded(login);
    }
}
