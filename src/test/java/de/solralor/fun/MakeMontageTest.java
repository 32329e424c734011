/*
 * Runs the free program's make-montage step against the host's test server and checks what that
 * server received. A photo picked for effect 1 goes through the preview to MakeMontageActivity,
 * which uploads a small and a big montage. ShowMontageActivity must then get both URLs and the
 * photo URI. One test checks that a photo of exactly 960 by 640 still gives two uploads. Another
 * checks that a file which is no image is never uploaded. A stopped server must give exactly one
 * error dialog, no montage and no progress dialog still showing.
 */
package de.solralor.fun;

import static de.solralor.fun.Montages.PHOTO_COLOR;
import static de.solralor.fun.Montages.assertColor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import de.solralor.fun.ui.MakeMontageActivity;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.ShowMontageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Make montage in the free program: the upload of a big and a small montage, and its failure. */
@RunWith(RobolectricTestRunner.class)
public class MakeMontageTest {

    /**
     * A new host is made for each test and stopped after it, so the server's montage map starts
     * empty each time.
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
    public void uploadsBigAndSmallAndShowsTheMontage() throws Exception {
        File photo = Montages.writePhoto("photo.png", 600, 400);
        Montages.makeMontage(host, 1, photo);
        ShowMontageActivity show = host.until(ShowMontageActivity.class);

        // The server keeps each upload under a key that then appears in the montage URL as
        // /montages/<key>.png; there must be exactly two.
        Map<String, byte[]> montages = host.server.getMontages();
        assertEquals(2, montages.size());
        String small = null;
        String big = null;
        for (Map.Entry<String, byte[]> montage : montages.entrySet()) {
            int[] size = Montages.size(montage.getValue());
            // The width tells the two apart: 320 is the small montage, which must be 320 by 480,
            // and anything else must be the big one at 640 by 960.
            if (size[0] == 320) {
                assertArrayEquals(new int[] {320, 480}, size);
                small = montage.getKey();
            } else {
                assertArrayEquals(new int[] {640, 960}, size);
                big = montage.getKey();
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(montage.getValue(), 0, montage.getValue().length);
            // The sample point is one eighth across and down, for example (40, 60) in the small
            // montage and (80, 120) in the big one, and it must carry the photo's colour.
            assertColor(PHOTO_COLOR, bitmap.getPixel(size[0] / 8, size[1] / 8));
        }
        assertTrue(show.getIntent().getStringExtra("montage_url").endsWith("/montages/" + small + ".png"));
        assertTrue(show.getIntent().getStringExtra("montage_url_big").endsWith("/montages/" + big + ".png"));
        // The postcard extra carries the original gallery photo URI, not a montage URL.
        assertEquals(Uri.fromFile(photo).toString(),
                show.getIntent().getStringExtra("extra_uri_for_postcard"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.showing_montage)).getDrawable()).getBitmap();
        // The screen shows the small montage, 320 wide.
        assertEquals(320, shown.getWidth());
    }

    @Test
    public void aPhotoOfTheUploadSizeIsUploadedAsItIs() throws Exception {
        // 960 wide is the free program's upload size, so the reduced copy is the photo itself.
        Montages.makeMontage(host, 1, Montages.writePhoto("photo.png", 960, 640));
        host.until(ShowMontageActivity.class);
        // Even when no reduced copy is made, both the big and the small montage are uploaded.
        assertEquals(2, host.server.getMontages().size());
    }

    @Test
    public void aFileThatIsNoImageIsNotUploaded() throws Exception {
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.png");
        Files.write(notes.toPath(), "no image".getBytes());
        Montages.pickFromGallery(Montages.frameScreen(host, 1), notes);
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        // The preview already reports the non-image file with fs_error; the dialog is dismissed so
        // the next wait needs a new error.
        assertEquals(preview.getString(R.string.fs_error), Montages.untilErrorShown(host));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Make montage stays usable here, and MakeMontageActivity shows its own error before any
        // upload happens.
        preview.getDoButton().performClick();
        host.until(MakeMontageActivity.class);
        Montages.untilErrorShown(host);
        assertTrue(host.server.getMontages().isEmpty());
    }

    @Test
    public void serverFailureShowsOneErrorAndNoMontage() throws Exception {
        File photo = Montages.writePhoto("photo.png", 600, 400);
        Montages.pickFromGallery(Montages.frameScreen(host, 1), photo);
        host.until(PreviewMontageImageActivity.class).getDoButton().performClick();
        // The server is stopped after the click but before the montage screen is waited for, so
        // the upload meets no server.
        host.server.stop();
        MakeMontageActivity make = host.until(MakeMontageActivity.class);
        String message = make.getString(R.string.server_make_montage_failed);
        // String.valueOf keeps the check free of exceptions while the latest dialog has no message
        // yet.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Fifty more steps leave room for a repeated error to appear, so the count below can find
        // a duplicate.
        for (int i = 0; i < 50; i++) {
            host.step();
        }

        // The count covers every dialog shown during the test, not only the latest one.
        long errors = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
        assertEquals(1, errors);
        assertTrue(host.current() instanceof MakeMontageActivity);
        assertTrue(host.server.getMontages().isEmpty());
        // Every progress dialog that was opened must be closed again after the failure.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                assertTrue("progress still shows", !dialog.isShowing());
            }
        }
    }
}
