/*
 * Drives the frame screen and the preview screen of the running app, and checks four things. A
 * photo from the gallery or the camera must reach the preview together with the frame id. The
 * preview must load local and remote photos and pass them on to MakeMontageActivity. Answers or
 * files without an image must end in an error dialog. Most tests reach the frame screen through
 * Montages.frameScreen, which launches the app to the full effects list and taps one effect by its
 * id, and then wait with host.until for each next activity.
 */
package de.solralor.fun;

import static de.solralor.fun.Montages.PHOTO_COLOR;
import static de.solralor.fun.Montages.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.solralor.fun.backend.FSBackend.AsyncFSFacade;
import de.solralor.fun.backend.FSBackend.callbacks.AbstractApproximateAndScaleBitmapLocalFileSystemCallback;
import de.solralor.fun.backend.FSBackend.inputentities.ContentResolverInputSource;
import de.solralor.fun.ui.MakeMontageActivity;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.ShowFrameActivity;
import de.solralor.fun.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The frame screen and the free program's preview. */
@RunWith(RobolectricTestRunner.class)
public class FramePreviewTest {

    /**
     * A new host is made before each test and stopped after it, so no activity, dialog or server
     * state passes from one test to the next.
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
    public void frameScreenShowsTheFrameAndHandsTheGalleryPhotoOn() throws Exception {
        // Effect id 3 is used here so the frame id carried to the preview can be checked as 3 and
        // not only as the default.
        ShowFrameActivity frame = Montages.frameScreen(host, 3);
        Bitmap shown = ((BitmapDrawable) ((ImageView) frame.findViewById(R.id.showing_frame)).getDrawable()).getBitmap();
        // The ImageView must hold the same pixels that Utils.getBitmap gives for this effect's
        // frame URL; sameAs compares pixels, not object identity.
        Bitmap cached = Utils.getBitmap(frame, P2FApplication.getInstance().getEffectById(3).getFrameUrl());
        assertTrue(shown.sameAs(cached));

        // A click on the frame image opens the photo source dialog; its three rows must read
        // Gallery, Camera and Facebook in that order, the order in which chooseInDialog(0) and
        // chooseInDialog(1) pick them elsewhere.
        frame.findViewById(R.id.showing_frame).performClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(3, items.getCount());
        String[] titles = {"Gallery", "Camera", "Facebook"};
        for (int i = 0; i < 3; i++) {
            // getView with no view to reuse builds each row afresh, so its title can be read
            // without the list ever being laid out.
            TextView title = items.getView(i, null, ShadowAlertDialog.getLatestAlertDialog().getListView())
                    .findViewById(R.id.entity_title);
            assertEquals(titles[i], title.getText().toString());
        }
        File photo = Montages.writePhoto("photo.png", 600, 400);
        Montages.pickFromGallery(frame, photo);

        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        // The preview gets the picked photo's file URI as a string and the frame id; the default
        // of 0 makes a missing id extra fail.
        assertEquals(Uri.fromFile(photo).toString(), preview.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
        assertEquals(3, preview.getIntent().getIntExtra("extra_frame_id_to_show_photo", 0));
    }

    @Test
    public void cameraPhotoGoesToThePreview() throws Exception {
        ShowFrameActivity frame = Montages.frameScreen(host, 1);
        frame.getDoButton().performClick();
        // Row 1 of the dialog is Camera.
        Montages.chooseInDialog(1);
        IntentForResult camera = shadowOf(frame).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names the file it is to write through EXTRA_OUTPUT; the test writes a
        // 400 by 600 photo to that path itself before it answers.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(Montages.writePhoto("shot.png", 400, 600).toPath(), new File(output.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The result comes back with no data intent, so the activity has to take the photo from
        // the output URI it handed out, and the preview must show exactly that URI.
        shadowOf(frame).receiveResult(camera.intent, Activity.RESULT_OK, null);

        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        assertEquals(output.toString(), preview.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
    }

    @Test
    public void galleryAnswerWithoutAPhotoShowsAnError() throws Exception {
        ShowFrameActivity frame = Montages.frameScreen(host, 1);
        frame.getDoButton().performClick();
        Montages.chooseInDialog(0);
        IntentForResult picker = shadowOf(frame).getNextStartedActivityForResult();
        // RESULT_OK with an empty intent: the gallery answered but sent no photo URI.
        shadowOf(frame).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // One step lets the work posted for the result run before the dialog is looked up.
        host.step();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(frame.getString(R.string.error_occurred), shadowOf(error).getMessage().toString());
        // After the error, the app stays on the frame screen.
        assertTrue(host.current() instanceof ShowFrameActivity);
    }

    @Test
    public void previewShowsTheLocalPhotoAndMakeMontageGoesOn() throws Exception {
        File photo = Montages.writePhoto("photo.png", 600, 400);
        Montages.pickFromGallery(Montages.frameScreen(host, 1), photo);
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        // The photo loads in the background, so the test waits for the drawable before it reads
        // pixels.
        host.until(() -> image.getDrawable() != null);
        // Pixel (2, 2) of the 600 by 400 photo lies far from its white disc, which has its centre
        // at (300, 200) and a radius of 50, so it must keep PHOTO_COLOR.
        assertColor(PHOTO_COLOR, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2));

        // Make montage closes the preview and opens MakeMontageActivity with the same photo URI
        // and frame id.
        preview.getDoButton().performClick();
        assertTrue(preview.isFinishing());
        MakeMontageActivity make = host.until(MakeMontageActivity.class);
        assertEquals(Uri.fromFile(photo).toString(), make.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
        assertEquals(1, make.getIntent().getIntExtra("extra_frame_id_to_show_photo", 0));
    }

    @Test
    public void previewHeaderBackGoesBackToTheFrameScreen() throws Exception {
        ShowFrameActivity frame = Montages.frameScreen(host, 1);
        Montages.pickFromGallery(frame, Montages.writePhoto("photo.png", 600, 400));
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        // The header's finish view closes the preview, and the earlier frame screen instance must
        // come back as the current activity.
        preview.findViewById(R.id.finish).performClick();
        assertTrue(preview.isFinishing());
        host.until(() -> host.current() == frame);
    }

    @Test
    public void aFileThatIsNoImageEndsItsLoadWithoutABitmap() throws Exception {
        // A text file with a .png name; it can be opened, but it does not decode as an image.
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.png");
        Files.write(text.toPath(), "no image".getBytes());
        List<String> events = new ArrayList<>();
        new AsyncFSFacade(RuntimeEnvironment.getApplication()).addTask(new AbstractApproximateAndScaleBitmapLocalFileSystemCallback(
                new ContentResolverInputSource(RuntimeEnvironment.getApplication(), Uri.fromFile(text)), 100, 100, true) {
            @Override
            public void onResourceNull() {
                events.add("no bitmap");
            }

            @Override
            public void onPostExecute() {
                events.add("done");
            }
        });
        // The callbacks run later, through the host's work, so the test waits for onPostExecute.
        host.until(() -> events.contains("done"));

        // onResourceNull must come exactly once and before onPostExecute, and no other callback
        // may add an event.
        assertEquals(List.of("no bitmap", "done"), events);
    }

    @Test
    public void remotePhotoThatIsNoImageOrThatTheGalleryRefusesShowsAnError() throws Exception {
        Montages.frameScreen(host, 1);
        // Both URLs point to the host's local server. The first gives no image data. The second
        // gives an image, but from the second round LegacyMediaStore takes the gallery row without
        // anywhere to write the image into.
        String[] urls = {"https://localhost:8765/vukeenews/getnews.php", "https://localhost:8765/frames/3-ipad.png"};
        for (int i = 0; i < urls.length; i++) {
            if (i == 1) {
                Montages.LegacyMediaStore.register(); // it takes no image data
            }
            PreviewMontageImageActivity preview = (PreviewMontageImageActivity) host.open(new Intent(
                    RuntimeEnvironment.getApplication(), PreviewMontageImageActivity.class)
                    .putExtra("extra_bitmap_photo_to_show", urls[i]).putExtra("extra_frame_id_to_show_photo", 3), -1);

            // The URL is the assertion message, so a failure shows which round broke.
            assertEquals(urls[i], preview.getString(R.string.fs_error), Montages.untilErrorShown(host));
            // After a failed load, Make montage stays unclickable.
            assertFalse(preview.getDoButton().isClickable());
            // Dismissing the dialog makes the next round wait for a dialog of its own instead of
            // finding this one still showing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void remotePhotoIsDownloadedIntoTheMediaStoreBeforeTheMontage() throws Exception {
        Montages.frameScreen(host, 1);
        String url = "https://localhost:8765/frames/3-ipad.png";
        PreviewMontageImageActivity preview = (PreviewMontageImageActivity) host.open(new Intent(
                RuntimeEnvironment.getApplication(), PreviewMontageImageActivity.class)
                .putExtra("extra_bitmap_photo_to_show", url).putExtra("extra_frame_id_to_show_photo", 3), -1);
        View additional = preview.findViewById(R.id.additional_create_montage_button);
        // Both montage buttons stay unclickable while the remote photo is still downloading.
        assertFalse(preview.getDoButton().isClickable() || additional.isClickable());
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        host.until(() -> image.getDrawable() != null);
        assertTrue(preview.getDoButton().isClickable() && additional.isClickable());

        preview.getDoButton().performClick();
        MakeMontageActivity make = host.until(MakeMontageActivity.class);
        // The remote photo reaches MakeMontageActivity as a content URI, so it was stored in the
        // MediaStore and not passed on as the web URL.
        Uri stored = Uri.parse(make.getIntent().getStringExtra("extra_bitmap_photo_to_show"));
        assertEquals("content", stored.getScheme());
        try (InputStream in = preview.getContentResolver().openInputStream(stored)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            assertEquals(480, bitmap.getWidth());
            // The stored image must decode at 480 by 320.
            assertEquals(320, bitmap.getHeight());
        }
    }
}
