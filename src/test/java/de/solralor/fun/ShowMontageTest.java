/*
 * Robolectric tests that drive the montage screen through its buttons and touch events and check
 * where each one leads. Send goes to the postcard screen; share opens a four-item menu whose
 * second item copies the cached montage into a Photo2Fun folder and registers it with the media
 * store; like opens a FacebookDialog holding a web page; a pinch zooms the image and a drag pans
 * it. Each test gets a fresh AppHost, which is stopped afterwards. Each reaches the screen through
 * montageScreen, which also keeps the source photo in a field for the send test to compare.
 */
package de.solralor.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import backend.cache.FileCacheStorage;

import de.solralor.fun.ui.PostcardActivity;
import de.solralor.fun.ui.ShowMontageActivity;
import de.solralor.fun.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The montage screen: pan and zoom, send, the share menu and the like button. */
@RunWith(RobolectricTestRunner.class)
public class ShowMontageTest {

    /**
     * Created anew before every test and stopped after it, so no screen or state carries over from
     * one test to the next.
     */
    private AppHost host;
    /**
     * Set only by montageScreen, so it is null in any test that has not called that first.
     */
    private File photo;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /**
     * Writes a 600 by 400 PNG, makes a montage of it through the host, then waits until the
     * montage screen is the current activity and returns it.
     */
    private ShowMontageActivity montageScreen() throws Exception {
        photo = Montages.writePhoto("photo.png", 600, 400);
        Montages.makeMontage(host, 1, photo);
        return host.until(ShowMontageActivity.class);
    }

    @Test
    public void sendOpensThePostcardWithTheBigMontage() throws Exception {
        ShowMontageActivity show = montageScreen();
        View send = show.findViewById(R.id.send_button);
        int[] at = new int[2];
        // The send button must have a width and lie wholly inside the window's width, so it is not
        // pushed off screen.
        send.getLocationInWindow(at);
        assertTrue(send.getWidth() > 0 && at[0] >= 0
                && at[0] + send.getWidth() <= show.getWindow().getDecorView().getWidth());
        send.performClick();
        PostcardActivity postcard = host.until(PostcardActivity.class);
        // The montage's big URL reaches the postcard under a different key, montage_url, and the
        // source photo arrives as a file URI string.
        assertEquals(show.getIntent().getStringExtra("montage_url_big"), postcard.getIntent().getStringExtra("montage_url"));
        assertEquals(Uri.fromFile(photo).toString(), postcard.getIntent().getStringExtra("extra_uri_for_postcard"));
    }

    @Test
    public void shareOffersFourWaysAndSavesTheMontageToTheGallery() throws Exception {
        Montages.LegacyMediaStore.register();
        ShowMontageActivity show = montageScreen();
        show.findViewById(R.id.share_button).performClick();
        // The last alert dialog is the share menu, and its list adapter holds one row per way to
        // share.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        String[] titles = {"Create postcard", "Save to gallery", "Mail", "Facebook"};
        assertEquals(titles.length, items.getCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row is inflated with the dialog's list view as parent, as the list would do
            // itself, and its title must be black.
            TextView title = items.getView(i, null, ShadowAlertDialog.getLatestAlertDialog().getListView())
                    .findViewById(R.id.entity_title);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(Color.BLACK, title.getCurrentTextColor());
        }

        // Index 1 is "Save to gallery" in the title order checked above.
        Montages.chooseInDialog(1);
        // Exactly one file is expected, so nothing else may have written into Photo2Fun during
        // this test.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Photo2Fun").listFiles();
        assertEquals(1, saved.length);
        // The saved file must match the cached montage_url image byte for byte.
        File montage = FileCacheStorage.getCacheFile(Utils.resolveCacheDir(show), show.getIntent().getStringExtra("montage_url"));
        assertArrayEquals(Files.readAllBytes(montage.toPath()), Files.readAllBytes(saved[0].toPath()));
        // Only the last insert is checked. It must target the external images URI with _data set
        // to the saved file's path.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(show.getContentResolver()).getInsertStatements();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        assertEquals(saved[0].getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues().getAsString("_data"));
        assertEquals(show.getString(R.string.add_to_gallery_dialog), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeOpensTheFacebookPage() throws Exception {
        ShowMontageActivity show = montageScreen();
        show.findViewById(R.id.facebook_like_montage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FacebookDialog && dialog.isShowing());
        // The dialog's content view holds the page as its first child.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://m.facebook.com/"));
    }

    @Test
    public void montageZoomsUpToThreeTimesAndPansOnlyOverTheScreen() throws Exception {
        ShowMontageActivity show = montageScreen();
        ViewGroup layout = show.findViewById(R.id.layout_for_montage_image);
        ImageView image = show.findViewById(R.id.showing_montage);
        // The zoom right after layout, with the image fitted to the screen. Later zooms are
        // measured as multiples of it.
        float fitted = Utils.getMatrixZoom(image.getImageMatrix());
        assertTrue(fitted > 0);

        // A pinch: the fingers start at (100,100) and (120,120), about 28.3 px apart, and move to
        // (0,0) and (300,400), 500 px apart. That is a ratio near 17.7, yet the zoom ends at
        // exactly three times fitted, so it is capped there.
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index 1 in the action's index bits marks the second finger going down.
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                100, 100, 120, 120));
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_MOVE, 0, 0, 300, 400));
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                0, 0, 300, 400));
        assertEquals(3 * fitted, Utils.getMatrixZoom(image.getImageMatrix()), 0.001);

        // A one-finger drag far past the edges must leave both translations at 0. The pan is held
        // so the image's top-left corner cannot move past the view's top-left.
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_MOVE, 5000, 5000));
        layout.dispatchTouchEvent(Montages.touch(MotionEvent.ACTION_UP, 5000, 5000));
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(0, values[android.graphics.Matrix.MTRANS_X], 0.001);
        assertEquals(0, values[android.graphics.Matrix.MTRANS_Y], 0.001);
    }
}
