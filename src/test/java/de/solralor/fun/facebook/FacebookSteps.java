package de.solralor.fun.facebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zalvetia.android.social.facebook.Facebook;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.list.ListSteps;
import de.solralor.fun.ui.FacebookAlbumActivity;
import de.solralor.fun.ui.ShowFrameActivity;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The user's steps to and through the Facebook login, shared by the Facebook tests. */
public final class FacebookSteps {

    public static final String CALLBACK = "https://localhost/facebook_callback";

    private FacebookSteps() {
    }

    /** Forgets the session a former test kept (it lives for the life of the process). */
    public static void forgetSession(Activity activity) {
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(activity);
        facebook.clearSession();
        facebook.destroy();
    }

    /** Launches the app and taps the first frame of the effects list. */
    public static ShowFrameActivity openFrameScreen(AppHost host) {
        ListView effects = ListSteps.launchToFullList(host).findViewById(R.id.effects_list);
        effects.getChildAt(0).findViewById(R.id.list_item_left_image).performClick();
        return host.until(ShowFrameActivity.class);
    }

    /** "Choose photo", then the choice at this index of the dialog (0 gallery, 1 camera, 2 Facebook). */
    public static void choosePhoto(AppHost host, ShowFrameActivity frame, int choice) {
        frame.getDoButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        host.step();
    }

    /** The Facebook choice of the frame screen, logged in with a code the user gets. */
    public static FacebookAlbumActivity loginToAlbums(AppHost host, ShowFrameActivity frame) {
        choosePhoto(host, frame, 2);
        reach(CALLBACK + "?code=" + host.graph.issueCode());
        return host.until(FacebookAlbumActivity.class);
    }

    /** Does the host's work until the list shows a row for each item of its adapter. */
    public static void untilShown(AppHost host, AbsListView list) {
        host.until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
    }

    /** The WebView of the login dialog on show. */
    public static WebView loginPage() {
        assertTrue(loginShowing());
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    public static boolean loginShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) instanceof WebView;
    }

    /** The login page reaches this URL, as the OAuth dialog redirects after the user's answer. */
    public static void reach(String url) {
        WebView page = loginPage();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }
}
