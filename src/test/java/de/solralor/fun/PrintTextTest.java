/*
 * Tests printing text on montages for effect 2, which has a text field, and for a landscape card
 * built from it. The print screen must show a placeholder in a set colour and typeface, clear it
 * on touch and cut text that is too long. Done must render the text into both montage sizes, found
 * as dark pixels inside the text field. One test goes to the result and back on the landscape card
 * and keeps a screenshot of the redraw. In another, the cache folder breaks while the render is
 * held, and error_occurred must show while the print screen stays current.
 */
package de.solralor.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import backend.cache.FileCacheStorage;

import de.solralor.fun.ui.PrintTextOnMontageActivity;
import de.solralor.fun.ui.ShowMontageActivity;
import de.solralor.fun.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

/** Text on the montage, for the effect with a text field. */
@RunWith(RobolectricTestRunner.class)
public class PrintTextTest {

    /**
     * A new host is made for each test and stopped after it.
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
    public void typedTextIsRenderedIntoBothMontages() throws Exception {
        Montages.makeMontage(host, 2, Montages.writePhoto("photo.png", 600, 400));
        PrintTextOnMontageActivity print = host.until(PrintTextOnMontageActivity.class);
        // These montage URLs find the cached montages without text, which the rendered ones are
        // compared against.
        String small = print.getIntent().getStringExtra("montage_url");
        String big = print.getIntent().getStringExtra("montage_url_big");

        EditText edit = print.findViewById(R.id.on_image_editttext);
        assertEquals("Your text", edit.getText().toString());
        // The placeholder is drawn in rgb(40, 40, 40), whose red of 40 counts as dark in
        // darkPixels, and in a typeface other than the default.
        assertEquals(Color.rgb(40, 40, 40), edit.getCurrentTextColor());
        assertNotEquals(Typeface.DEFAULT, edit.getTypeface());
        long now = SystemClock.uptimeMillis();
        // A single touch down at (5, 5) must clear the placeholder.
        edit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("", edit.getText().toString());
        // Text set with the cursor at its start, too long for the field: the field cuts it.
        String tooLong = "x".repeat(300);
        // 300 characters are more than the field can show; after a layout pass, the text must be
        // shorter than 300.
        edit.setText(tooLong);
        edit.requestLayout();
        host.step();
        assertTrue(edit.getText().length() < tooLong.length());
        edit.setText("Hello");

        print.getDoButton().performClick();
        ShowMontageActivity show = host.until(ShowMontageActivity.class);
        Bitmap smallText = decode(show.getIntent().getStringExtra("bitmap_uri_for_montage"));
        // Both rendered files are read back from the file URIs that ShowMontageActivity receives.
        Bitmap bigText = decode(show.getIntent().getStringExtra("bitmap_uri_big_for_montage"));
        assertArrayEquals(new int[] {320, 480}, new int[] {smallText.getWidth(), smallText.getHeight()});
        assertArrayEquals(new int[] {640, 960}, new int[] {bigText.getWidth(), bigText.getHeight()});
        // The text field of effect 2 is 20, 380, 280 x 80 in the small montage, and twice that in the big one.
        assertEquals(0, darkPixels(cached(print, small), 1));
        // The cached montages have no dark pixels in the field, because the photo's red of 0xD0
        // and white are both above 128, so any dark pixels later can only come from the text.
        assertEquals(0, darkPixels(cached(print, big), 2));
        // The big montage's field has four times the area, so the bar is 120 there against 30 in
        // the small one.
        assertTrue(darkPixels(smallText, 1) > 30);
        assertTrue(darkPixels(bigText, 2) > 120);
    }

    @Test
    public void aLandscapeMontageShownAsItComesIsDrawnAgainAfterDone() throws Exception {
        // Effect 2 as a landscape card as wide as the screen: its montage fits the layout as it is.
        JSONObject landscape = new JSONObject(host.server.getEffects().getJSONObject(1).toString())
                .put("id", 5).put("width", 320).put("height", 200).put("window", new JSONArray("[20, 20, 280, 110]"));
        // The text field moves to y 140 with a height of 50, inside the 200-high landscape card.
        landscape.getJSONObject("textfield").put("y", 140).put("height", 50);
        // Adding effect 5 to the server's list makes it reachable through frameScreen by its id.
        host.server.getEffects().put(landscape);
        Montages.makeMontage(host, 5, Montages.writePhoto("photo.png", 600, 400));
        PrintTextOnMontageActivity print = host.until(PrintTextOnMontageActivity.class);
        print.getDoButton().performClick();
        host.until(ShowMontageActivity.class).onBackPressed();
        // Back from the result must return to the same print screen instance, and the screenshot
        // records how it is drawn again.
        host.until(() -> host.current() == print);

        host.screenshot("print-text-again.png");
    }

    @Test
    public void aRenderThatCannotBeWrittenShowsAnError() throws Exception {
        Montages.makeMontage(host, 2, Montages.writePhoto("photo.png", 600, 400));
        PrintTextOnMontageActivity print = host.until(PrintTextOnMontageActivity.class);
        // The held task occupies the one-after-another AsyncTask queue, so the render waits until
        // the cache folder is broken and the latch is released.
        CountDownLatch release = Montages.holdBackgroundWork();
        print.getDoButton().performClick();
        Montages.breakCacheFolder(print);
        release.countDown();

        assertEquals(print.getString(R.string.error_occurred), Montages.untilErrorShown(host));
        // After the error, the print screen is still the current activity.
        assertSame(print, host.current());
    }

    private static Bitmap decode(String uri) {
        // The rendered montages are files, so only the path of the URI is decoded.
        return BitmapFactory.decodeFile(Uri.parse(uri).getPath());
    }

    private static Bitmap cached(PrintTextOnMontageActivity activity, String url) {
        // Reads the copy that FileCacheStorage keeps for this URL under the app's cache folder.
        return BitmapFactory.decodeFile(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(activity), url).getPath());
    }

    /** The dark pixels in the text field of effect 2, at that multiple of the small montage. */
    private static int darkPixels(Bitmap montage, int scale) {
        int dark = 0;
        // At scale 1 this covers rows 380 to 459 and columns 20 to 299, which is 22400 pixels; at
        // scale 2 it covers rows 760 to 919 and columns 40 to 599.
        for (int y = 380 * scale; y < 460 * scale; y++) {
            for (int x = 20 * scale; x < 300 * scale; x++) {
                // A pixel counts as dark when its red is below 128, which the photo's red of 0xD0
                // and white never are.
                if (Color.red(montage.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }
}
