/*
 * Robolectric tests for sharing on Facebook. One makes a montage from a written photo through the
 * gallery pick and shares it through the montage screen's menu: the stub must then hold one upload
 * of the montage's size and one post linking to it. The other calls Facebook.post, which after
 * login shows an editable message view. Share posts the edited text, while cancel closes the view
 * and posts nothing. Each test starts logged out from the frame screen.
 */
package de.solralor.fun.facebook;

import static de.solralor.fun.facebook.FacebookSteps.CALLBACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import com.zalvetia.android.social.facebook.Facebook;

import de.solralor.fun.AppHost;
import de.solralor.fun.R;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.ShowFrameActivity;
import de.solralor.fun.ui.ShowMontageActivity;
import de.solralor.fun.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.GraphServer;

/** Sharing on Facebook, the montage from its screen and a message through Facebook.post. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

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

    /** Picks a photo the test writes from the gallery and makes the montage of it. */
    private ShowMontageActivity makeMontage() throws Exception {
        // A solid-colour 300 by 400 JPEG in the cache folder stands for the photo the gallery
        // would return.
        File photo = new File(frame.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The do button opens a choice dialog, and item 0 starts a gallery pick for a result. The
        // test answers that request with the file's URI, as if the user had picked it.
        frame.getDoButton().performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult gallery = shadowOf(frame).getNextStartedActivityForResult();
        shadowOf(frame).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        // The preview's do button builds the montage and opens its screen.
        preview.getDoButton().performClick();
        return host.until(ShowMontageActivity.class);
    }

    @Test
    public void montageIsUploadedThenPostedAbout() throws Exception {
        ShowMontageActivity montage = makeMontage();
        montage.findViewById(R.id.share_button).performClick();
        // Item 3 of the share menu is Facebook, and the login it starts is completed on the next
        // line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        FacebookSteps.reach(CALLBACK + "?code=" + host.graph.issueCode());
        // The success toast comes only after both the upload and the post, so all stub checks
        // below run after it.
        host.until(() -> montage.getString(R.string.success_facebook_post_photo).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, host.graph.uploads().size());
        GraphServer.Photo upload = host.graph.uploads().get(0);
        assertEquals(montage.getString(R.string.facebook_post_album_message), upload.getMessage());
        // The uploaded image must keep the dimensions of the montage shown on screen.
        Bitmap sent = BitmapFactory.decodeByteArray(upload.getBytes(), 0, upload.getBytes().length);
        Bitmap shown = Utils.getBitmap(montage, montage.getIntent().getStringExtra("montage_url"));
        assertEquals(shown.getWidth(), sent.getWidth());
        assertEquals(shown.getHeight(), sent.getHeight());
        assertEquals(1, host.graph.posts().size());
        GraphServer.Post post = host.graph.posts().get(0);
        assertEquals(host.graph.userId(), post.getProfileId());
        // The post attaches the uploaded photo by id and links to its photo page.
        assertEquals(upload.getId(), post.getParam("object_attachment"));
        assertEquals("https://www.facebook.com/photo.php?fbid=" + upload.getId(), post.getParam("link"));
        assertEquals(montage.getString(R.string.facebook_post_wall_message), post.getParam("message"));
        assertEquals(montage.getString(R.string.facebook_post_link),
                new JSONObject(post.getParam("actions")).getString("link"));
    }

    @Test
    public void postShowsEditableMessageAndPostsOnShare() {
        Facebook facebook = new Facebook(R.array.facebook);
        facebook.create(frame);
        // Called while logged out, so the login comes first and the post view follows it.
        facebook.post("Look at my montage");
        FacebookSteps.reach(CALLBACK + "?code=" + host.graph.issueCode());
        // The post view counts as shown once the latest dialog contains its share button.
        host.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.facebook_widget_post_share) != null);
        Dialog postView = ShadowDialog.getLatestDialog();
        EditText message = postView.findViewById(R.id.facebook_widget_post_message);
        assertEquals("Look at my montage", message.getText().toString());

        message.setText("Look at my new montage");
        postView.findViewById(R.id.facebook_widget_post_share).performClick();
        // Share closes the view at once, while the post itself is sent in the background, hence
        // the wait.
        assertFalse(postView.isShowing());
        host.until(() -> host.graph.posts().size() == 1);
        assertEquals("Look at my new montage", host.graph.posts().get(0).getParam("message"));

        // cancel closes the view and posts nothing
        facebook.post("Never mind");
        // The session is kept, so this time the post view opens with no login in between.
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.facebook_widget_post_cancel).performClick();
        assertFalse(second.isShowing());
        // Background work is drained first, so a stray post would already show in the count.
        host.afterBackgroundWork();
        assertEquals(1, host.graph.posts().size());
        assertTrue(facebook.getSession().isLoggedIn());
    }
}
