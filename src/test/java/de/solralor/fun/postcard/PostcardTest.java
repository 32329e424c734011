/*
 * Robolectric tests of PostcardActivity. Before each test, startHost opens a postcard with
 * Cards.openPostcard on a fresh AppHost, and several tests reopen it with their own photo Uri. The
 * tests click the screen's buttons and wait with host.until for the views or screens that follow.
 * They check the front image by its centre pixel, the signature and back by counting dark pixels,
 * and the payment step by the bitmaps and address in PaymentActionActivity's intent. Most actions
 * on the back need flip first, which waits until the back's buttons are visible.
 */
package de.solralor.fun.postcard;

import static de.solralor.fun.postcard.Cards.darkPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import de.solralor.fun.AppHost;
import de.solralor.fun.Montages;
import de.solralor.fun.PaymentActionActivity;
import de.solralor.fun.R;
import de.solralor.fun.model.AddressContainer;
import de.solralor.fun.ui.AddressActivity;
import de.solralor.fun.ui.PostcardActivity;
import de.solralor.fun.ui.SignActivity;
import de.solralor.fun.ui.views.DrawOnTouchImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The postcard screen: front choices and flip, the back's signature and address, next. */
@RunWith(RobolectricTestRunner.class)
public class PostcardTest {

    private AppHost host;
    private PostcardActivity postcard;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        postcard = Cards.openPostcard(host);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void frontShowsMontageOrPhotoWithOrWithoutFrameAndFlips() {
        ImageView image = postcard.findViewById(R.id.image_with_frame);
        View front = postcard.findViewById(R.id.front_postcard_layout);
        // The front starts with the red image and a frame; the frame shows as left padding on the
        // front layout.
        assertEquals(Color.RED, centre(image));
        assertTrue(front.getPaddingLeft() > 0);

        postcard.findViewById(R.id.postcard_effect_button).performClick();
        // The effect button turns the centre pixel blue; the border button then drops the padding
        // to 0 and keeps the blue image.
        assertEquals(Color.BLUE, centre(image));
        postcard.findViewById(R.id.postcard_border_button).performClick();
        assertEquals(0, front.getPaddingLeft());
        assertEquals(Color.BLUE, centre(image));

        flip();
        assertEquals(View.GONE, front.getVisibility());
        assertEquals(View.VISIBLE, postcard.findViewById(R.id.back_postcard_layout).getVisibility());
        // Flipping back is not immediate, so the test waits for the front's border buttons before
        // checking which side is visible.
        postcard.findViewById(R.id.postcard_flip_button).performClick();
        host.until(() -> postcard.findViewById(R.id.front_border_buttons).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, front.getVisibility());
        assertEquals(View.GONE, postcard.findViewById(R.id.back_postcard_layout).getVisibility());
    }

    @Test
    public void signatureKeepsOnlyStrokesAfterClear() {
        flip();
        ImageView shown = postcard.findViewById(R.id.postcard_sign);
        // First round: a stroke, then clear, then ready must leave no dark pixel in the back's
        // signature view.
        SignActivity sign = openSign();
        Cards.stroke(sign.findViewById(R.id.image_sign), 20, 20, 200, 80);
        sign.findViewById(R.id.clear_sign_field).performClick();
        sign.findViewById(R.id.ready_sign).performClick();
        // Waits until the sign screen has closed and the postcard is current again, so the
        // returned signature has been applied.
        host.until(() -> host.current() == postcard);
        assertEquals(0, dark(shown));

        // Second round: the same stroke without clear must show in the signature.
        sign = openSign();
        Cards.stroke(sign.findViewById(R.id.image_sign), 20, 20, 200, 80);
        sign.findViewById(R.id.ready_sign).performClick();
        host.until(() -> host.current() == postcard);
        assertTrue(dark(shown) > 0);
    }

    @Test
    public void trackballStrokeGoesOnFromWhereItStopped() {
        flip();
        DrawOnTouchImageView pad = openSign().findViewById(R.id.image_sign);
        for (int i = 0; i < 3; i++) {
            // The arguments are downTime, eventTime, action, x, y and metaState, so each move
            // hands x 40, y 20 to the pad's trackball handler.
            pad.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 20, 0));
        }
        // The pad is drawn into a bitmap of its own size so that its pixels can be counted.
        Bitmap drawn = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(drawn));

        // three moves of 40, 20 from the corner: a line from 40, 20 to 120, 60
        assertTrue(darkPixels(drawn, 75, 35, 85, 45) > 0);
        // Both boxes are 10 by 10 pixels. The first, 75..85 by 35..45, holds 80, 40, the point
        // after the second move; this one holds the end point 120, 60, so every move drew.
        assertTrue(darkPixels(drawn, 115, 55, 125, 65) > 0);
    }

    @Test
    public void anOriginalPhotoThatCannotBeReadLeavesTheFrontEmptyAndUnordered() throws Exception {
        // The Uri names deleted.png in the cache directory, a file this test never writes, so the
        // photo cannot be read.
        postcard = Cards.openPostcard(host, Uri.fromFile(new File(postcard.getCacheDir(), "deleted.png")));
        ImageView image = postcard.findViewById(R.id.image_with_frame);
        postcard.findViewById(R.id.postcard_effect_button).performClick();
        host.screenshot("postcard-unread-photo.png");
        // With the unreadable photo, the image view keeps a drawable whose bitmap is null, after
        // the effect button and again after the border button.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        postcard.findViewById(R.id.postcard_border_button).performClick();
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        flip();
        postcard.findViewById(R.id.open_edit_address).performClick();
        // typeAddress fills the address form and returns it; its second argument is the state
        // field, left empty here.
        Cards.typeAddress(host, "").findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);
        postcard.findViewById(R.id.postcard_next_button).performClick();
        // Next then fails with the fs_error text, and the postcard stays the current screen.
        assertEquals(postcard.getString(R.string.fs_error), Montages.untilErrorShown(host));
        assertSame(postcard, host.current());
    }

    @Test
    public void addressWithStateFillsTheBackAndComesBackToTheForm() {
        flip();
        postcard.findViewById(R.id.open_edit_address).performClick();
        AddressActivity address = Cards.typeAddress(host, "ZH");
        address.findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);
        // The five back lines are name, street, postcode with state, city and country; for
        // example, 8000 and ZH are joined by one space.
        assertEquals("Ann Example|Main Street 1|8000 ZH|Zurich|Switzerland", text(R.id.postcard_address01) + "|"
                + text(R.id.postcard_address02) + "|" + text(R.id.postcard_address03) + "|"
                + text(R.id.postcard_address04) + "|" + text(R.id.postcard_address05));

        // Tapping the address block reopens the form with the values typed before.
        postcard.findViewById(R.id.postcard_layout_address).performClick();
        AddressActivity again = host.until(AddressActivity.class);
        assertEquals("Ann Example", field(again, R.id.name));
        assertEquals("ZH", field(again, R.id.state));
        assertEquals("Switzerland", field(again, R.id.country));
    }

    @Test
    public void nextWithoutAddressFlipsThenWarnsAndOrdersNothing() {
        // Without an address, the first next only flips to the back; the second next must show the
        // address_is_null toast.
        postcard.findViewById(R.id.postcard_next_button).performClick();
        host.until(() -> postcard.findViewById(R.id.back_border_buttons).getVisibility() == View.VISIBLE);
        postcard.findViewById(R.id.postcard_next_button).performClick();
        // Twenty steps give any screen change time to happen, so the check below can see that none
        // did.
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        assertEquals(postcard.getString(R.string.address_is_null), ShadowToast.getTextOfLatestToast());
        assertSame(postcard, host.current());
    }

    @Test
    public void nextRendersTheFramelessPhotoEdgeToEdgeForPayment() {
        // Effect, then border: the blue image without a frame, which the checks below expect to
        // reach the card's edge.
        postcard.findViewById(R.id.postcard_effect_button).performClick();
        postcard.findViewById(R.id.postcard_border_button).performClick();
        flip();
        postcard.findViewById(R.id.open_edit_address).performClick();
        Cards.typeAddress(host, "").findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);
        postcard.findViewById(R.id.postcard_next_button).performClick();

        PaymentActionActivity payment = host.until(PaymentActionActivity.class);
        AddressContainer to = payment.getIntent().getParcelableExtra("address.container.extra");
        assertEquals("Zurich", to.getCity());
        Bitmap front = BitmapFactory.decodeFile(((Uri) payment.getIntent().getParcelableExtra("front_pic_url")).getPath());
        // The front handed to payment is 1900 pixels wide; pixel 5, 5 near the corner and 950, 650
        // in the middle are both blue, so no frame is drawn.
        assertEquals(1900, front.getWidth());
        assertEquals(Color.BLUE, front.getPixel(5, 5));
        assertEquals(Color.BLUE, front.getPixel(950, 650));
        Bitmap back = BitmapFactory.decodeFile(((Uri) payment.getIntent().getParcelableExtra("back_pic_url")).getPath());
        // The back, with an address and no signature, must have dark pixels in the area 1050..1800
        // by 550..1050.
        assertTrue(darkPixels(back, 1050, 550, 1800, 1050) > 0);
    }

    @Test
    public void portraitPhotoFrontShowsWhatTheScreenShowsWithAndWithoutFrame() throws Exception {
        // A 600x900 photo in four upright stripes, shown unturned across the card's width.
        int[] stripes = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        // Each stripe is 150 pixels wide, so the photo reads red, green, blue and yellow from left
        // to right.
        Bitmap photo = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint();
        for (int i = 0; i < stripes.length; i++) {
            paint.setColor(stripes[i]);
            canvas.drawRect(i * 150, 0, i * 150 + 150, 900, paint);
        }
        postcard = Cards.openPostcard(host, Cards.writePng("portrait.png", photo));
        postcard.findViewById(R.id.postcard_effect_button).performClick();
        flip();
        postcard.findViewById(R.id.open_edit_address).performClick();
        Cards.typeAddress(host, "").findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);

        // Eight points across the middle, as the screen shows them: framed, the photo fits the
        // frame's height in a picture 1800 wide from x 50; without the frame it fills all 1900.
        int w = Color.WHITE;
        int[][] shown = {{w, w, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, w, w},
                {Color.RED, Color.RED, Color.GREEN, Color.GREEN, Color.BLUE, Color.BLUE, Color.YELLOW, Color.YELLOW}};
        // Each pair gives the start x and width of the sampled area for one pass: framed first, as
        // the postcard opens, then frameless.
        int[][] areas = {{50, 1800}, {0, 1900}};
        for (int m = 0; m < 2; m++) {
            int[] area = areas[m];
            postcard.findViewById(R.id.postcard_next_button).performClick();
            PaymentActionActivity payment = host.until(PaymentActionActivity.class);
            Bitmap front = BitmapFactory.decodeFile(((Uri) payment.getIntent().getParcelableExtra("front_pic_url")).getPath());
            for (int i = 0; i < 8; i++) {
                // Samples sit at the area's start plus (2i+1)/16 of its width, the middle of each
                // eighth. Frameless, they fall at 118, 356, 593 and so on across 1900, so each
                // 475-wide stripe gets two samples. Framed, 50 + 112 = 162 is still white and 50 +
                // 562 = 612 is already red.
                assertEquals("sample " + i, shown[m][i], front.getPixel(area[0] + (2 * i + 1) * area[1] / 16, 650));
            }
            // Closing payment returns to the postcard; the test then flips to the front, turns the
            // frame off and flips back for the second pass.
            payment.finish();
            host.until(() -> host.current() == postcard);
            postcard.findViewById(R.id.postcard_flip_button).performClick();
            host.until(() -> postcard.findViewById(R.id.front_border_buttons).getVisibility() == View.VISIBLE);
            postcard.findViewById(R.id.postcard_border_button).performClick();
            flip();
        }
    }

    private void flip() {
        postcard.findViewById(R.id.postcard_flip_button).performClick();
        // The flip finishes some steps after the click, so this waits until the back's border
        // buttons show.
        host.until(() -> postcard.findViewById(R.id.back_border_buttons).getVisibility() == View.VISIBLE);
    }

    private SignActivity openSign() {
        postcard.findViewById(R.id.open_edit_sign).performClick();
        return host.until(SignActivity.class);
    }

    private static int centre(ImageView image) {
        // The colour of the middle pixel of the bitmap the image view shows.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int dark(ImageView image) {
        // The count of dark pixels over the whole bitmap of the image view, as Cards.darkPixels
        // counts them.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return darkPixels(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    private String text(int id) {
        return ((TextView) postcard.findViewById(id)).getText().toString();
    }

    private static String field(AddressActivity form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }
}
