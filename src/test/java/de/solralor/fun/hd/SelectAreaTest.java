/*
 * Exercises the HD select-area step, which sits between picking a photo and the montage preview.
 * selectArea picks a gallery photo for a frame and waits until the photo is laid out. done then
 * presses Do and decodes the file the preview was handed, looked up in the app's cache folder. The
 * tests check the render size against the frame, pinch zoom capped at three times the fitted zoom,
 * and panning kept inside the frame area. They also check that an oversized render is redrawn
 * smaller, that a cache folder that cannot be written shows an error, and that the HD montage is
 * one upload at double the frame size.
 */
package de.solralor.fun.hd;

import static de.solralor.fun.Montages.PHOTO_COLOR;
import static de.solralor.fun.Montages.assertColor;
import static de.solralor.fun.Montages.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.solralor.fun.AppHost;
import de.solralor.fun.Montages;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.PreviewMontageImageActivity;
import de.solralor.fun.ui.SelectAreaPhotoActivity;
import de.solralor.fun.ui.ShowFrameActivity;
import de.solralor.fun.ui.ShowMontageActivity;
import de.solralor.fun.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.model.effect.Effect;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** The HD program's select-area step and its make montage with one upload. */
@RunWith(RobolectricTestRunner.class)
public class SelectAreaTest {

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Effect 1 (320 x 480) and a 600 x 400 photo, up to the select-area screen. */
    private SelectAreaPhotoActivity selectArea() throws Exception {
        // The frame screen for effect 1 comes first, then the photo file is written and handed on.
        return selectArea(Montages.frameScreen(host, 1), Montages.writePhoto("photo.png", 600, 400));
    }

    private SelectAreaPhotoActivity selectArea(ShowFrameActivity frame, File photo) {
        Montages.pickFromGallery(frame, photo);
        SelectAreaPhotoActivity select = host.until(SelectAreaPhotoActivity.class);
        ImageView shown = select.findViewById(R.id.photo_showing_frame);
        // The wait needs a positive width as well as a drawable, so layout has run and the image
        // matrix read by the zoom test is the one fitted to the area.
        host.until(() -> shown.getDrawable() != null && shown.getWidth() > 0);
        return select;
    }

    /** Done, then the picture that the preview gets. */
    private Bitmap done(SelectAreaPhotoActivity select) {
        select.getDoButton().performClick();
        PreviewMontageImageActivity preview = host.until(PreviewMontageImageActivity.class);
        String name = preview.getIntent().getStringExtra("extra_bitmap_photo_to_show");
        // The preview is handed a bare file name, not a path, so the decode below joins it to the
        // app's cache folder.
        assertFalse(name.contains("/"));
        ImageView image = preview.findViewById(R.id.preview_image_for_montage);
        // Decoding waits until the preview shows its image, so the rendered file is read only
        // after the preview has loaded it.
        host.until(() -> image.getDrawable() != null);
        return BitmapFactory.decodeFile(new File(Utils.resolveCacheDir(preview), name).getPath());
    }

    @Test
    public void photoIsRenderedAtTheFrameSizeAndPreviewed() throws Exception {
        SelectAreaPhotoActivity select = selectArea();
        ViewGroup.LayoutParams area = select.findViewById(R.id.frame_layout_for_photo).getLayoutParams();
        // Effect 1 is 320 x 480, so the area on screen must keep that 0.667 shape within 0.02,
        // whatever size it is given.
        assertEquals(320f / 480f, (float) area.width / area.height, 0.02f);

        Bitmap rendered = done(select);
        // The render uses the frame's own 320 x 480, not the size of the area on screen.
        assertArrayEquals(new int[] {320, 480}, new int[] {rendered.getWidth(), rendered.getHeight()});
        // Points 10 pixels in from the top-left and bottom-right corners must both show the photo
        // colour, so the photo covers the whole frame.
        assertColor(PHOTO_COLOR, rendered.getPixel(10, 10));
        assertColor(PHOTO_COLOR, rendered.getPixel(310, 470));
    }

    @Test
    public void photoZoomsUpToThreeTimesAndPansOnlyUnderTheFrame() throws Exception {
        SelectAreaPhotoActivity select = selectArea();
        ImageView photo = select.findViewById(R.id.photo_showing_frame);
        ViewGroup.LayoutParams area = select.findViewById(R.id.frame_layout_for_photo).getLayoutParams();
        // This is the zoom of the photo as fitted into the area before any touch, and it is the
        // base for the later zoom checks.
        float fitted = Utils.getMatrixZoom(photo.getImageMatrix());
        // the white disc in the middle of the photo, where the fitted photo shows it
        float discX = photo.getDrawable().getIntrinsicWidth() * fitted / 2;
        float discY = photo.getDrawable().getIntrinsicHeight() * fitted / 2;

        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, discX - 10, discY - 10));
        // The pointer index 1 is packed into the action bits, so this is the second finger going
        // down.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                discX - 10, discY - 10, discX + 10, discY + 10));
        // The fingers start about 28 pixels apart (20 on each axis) and end about 849 apart (600
        // on each axis), a thirtyfold spread, so the zoom must stop at the cap of three times the
        // fitted zoom.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, discX - 300, discY - 300, discX + 300, discY + 300));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, discX - 300, discY - 300));
        assertEquals(3 * fitted, Utils.getMatrixZoom(photo.getImageMatrix()), 0.001);

        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A 1000 pixel drag to the right would pull the photo's left edge away from the frame's
        // left edge, so the pan is held at a translation of 0.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1100, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1100, 100));
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        assertEquals(0, values[Matrix.MTRANS_X], 0.001);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // A 2000 pixel drag to the left hits the other bound, where the photo's right edge meets
        // the area's right edge, giving a translation of area.width minus shownWidth, which is
        // negative.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -1900, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -1900, 100));
        photo.getImageMatrix().getValues(values);
        // The photo's width on screen at the capped zoom.
        float shownWidth = photo.getDrawable().getIntrinsicWidth() * 3 * fitted;
        assertEquals(area.width - shownWidth, values[Matrix.MTRANS_X], 0.001);
        // back over the disc, which then fills much of the frame
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // From a translation of area.width - shownWidth, this drag moves the photo's middle to one
        // pixel left of the area's middle, which puts the disc under the frame.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, shownWidth / 2 - area.width / 2f - 1, 0));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));

        Bitmap rendered = done(select);
        int white = 0;
        for (int y = 0; y < rendered.getHeight(); y++) {
            for (int x = 0; x < rendered.getWidth(); x++) {
                // A pixel counts as white when its green channel is above 200.
                white += Color.green(rendered.getPixel(x, y)) > 200 ? 1 : 0;
            }
        }
        // More than a tenth of the render must be white, so at 320 x 480 = 153600 pixels more than
        // 15360 must be white.
        assertTrue("white share " + white, white > rendered.getWidth() * rendered.getHeight() / 10);
    }

    @Test
    public void renderPastTwoMebibytesIsRedrawnSmaller() throws Exception {
        ShowFrameActivity frame = Montages.frameScreen(host, 1);
        // A frame of 2000 x 3000, as the server may describe one: a photo of noise rendered at
        // that size gives a PNG far past 2 MiB.
        Effect effect = P2FApplication.getInstance().getEffectById(1);
        // The effect object the app hands out is changed in place by reflection, so every later
        // read of effect 1 sees 2000 x 3000.
        for (String[] field : new String[][] {{"frameWidth", "2000"}, {"frameHeight", "3000"}}) {
            Field size = Effect.class.getDeclaredField(field[0]);
            size.setAccessible(true);
            size.setInt(effect, Integer.parseInt(field[1]));
        }
        // The fixed seed 1 makes the same noise, and so the same PNG size, on every run.
        Random random = new Random(1);
        // The photo is 2000 x 1333, close to the 3:2 landscape shape of the 600 x 400 photo used
        // by the other tests.
        int[] noise = new int[2000 * 1333];
        for (int i = 0; i < noise.length; i++) {
            // Each pixel is fully opaque with a random 24-bit colour, which PNG can barely
            // compress.
            noise[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        File photo = new File(frame.getFilesDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(noise, 2000, 1333, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Bitmap rendered = done(selectArea(frame, photo));
        // Any width under the frame's 2000 shows that the render was redrawn smaller.
        assertTrue(rendered.getWidth() < 2000);
        // The smaller render keeps the frame's shape of 3000 / 2000 = 1.5 within 0.01.
        assertEquals(1.5, (double) rendered.getHeight() / rendered.getWidth(), 0.01);
    }

    @Test
    public void aRenderThatCannotBeWrittenShowsAnError() throws Exception {
        SelectAreaPhotoActivity select = selectArea();
        // The order of the steps matters: Do is pressed while background work is held, the cache
        // folder is broken, and only then is the work let go.
        CountDownLatch release = Montages.holdBackgroundWork();
        select.getDoButton().performClick();
        Montages.breakCacheFolder(select);
        release.countDown();

        assertEquals(select.getString(R.string.error_occurred), Montages.untilErrorShown(host));
        // After the error the user stays on the select screen.
        assertSame(select, host.current());
    }

    @Test
    public void hdMontageIsOneUploadAtDoubleSize() throws Exception {
        // After done the preview is the current screen, and its Do button starts the montage.
        done(selectArea());
        host.current().findViewById(R.id.do_button).performClick();
        ShowMontageActivity show = host.until(ShowMontageActivity.class);
        // The fake server must have received exactly one montage.
        assertEquals(1, host.server.getMontages().size());
        String key = host.server.getMontages().keySet().iterator().next();
        // 640 x 960 is twice effect 1's 320 x 480.
        assertArrayEquals(new int[] {640, 960}, Montages.size(host.server.getMontages().get(key)));
        // The montage URL ends in the key the server stored the upload under.
        assertTrue(show.getIntent().getStringExtra("montage_url").endsWith("/montages/" + key + ".png"));
        // With a single upload there is no separate big-montage URL.
        assertFalse(show.getIntent().hasExtra("montage_url_big"));
        // The postcard is given a local file URI, not a server URL.
        assertEquals("file", Uri.parse(show.getIntent().getStringExtra("extra_uri_for_postcard")).getScheme());
    }
}
