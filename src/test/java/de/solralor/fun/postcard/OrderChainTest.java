/*
 * Walks one postcard through the app's whole flow: flip to the back, text, signature, address with
 * a country picked from the list, price, credit-card checkout and email. Each screen is driven
 * through its buttons, and the host waits until the expected activity is on top. The test then
 * checks what the stub P2FServer recorded for the transaction: the address JSON, the decoded front
 * and back PNGs, the email, and that no temporary files remain. A second test checks that
 * Image.toJson carries its name and the Base64 of its bytes.
 */
package de.solralor.fun.postcard;

import static de.solralor.fun.postcard.Cards.darkPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import de.solralor.fun.AppHost;
import de.solralor.fun.EmailEnterActivity;
import de.solralor.fun.PayPalWebActivity;
import de.solralor.fun.PaymentActionActivity;
import de.solralor.fun.R;
import de.solralor.fun.model.Image;
import de.solralor.fun.ui.AddressActivity;
import de.solralor.fun.ui.CountriesListActivity;
import de.solralor.fun.ui.EdittextActivity;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.ui.PostcardActivity;
import de.solralor.fun.ui.SignActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

import stubs.P2FServer;

/** The postcard through the app's own joins: back side, order, payment, web checkout, email. */
@RunWith(RobolectricTestRunner.class)
public class OrderChainTest {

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
    public void postcardIsComposedOrderedPaidAndMailed() throws Exception {
        // Cards.openPostcard hands over a red 600x400 montage and a blue 300x200 photo.
        PostcardActivity postcard = Cards.openPostcard(host);
        postcard.findViewById(R.id.postcard_flip_button).performClick();
        // The flip is complete once the back's border buttons are visible.
        host.until(() -> postcard.findViewById(R.id.back_border_buttons).getVisibility() == View.VISIBLE);

        postcard.findViewById(R.id.open_edit_text).performClick();
        EdittextActivity edit = host.until(EdittextActivity.class);
        Cards.type(edit.getWindow().getDecorView(), R.id.edittext_for_postcard, "Greetings from the lake");
        edit.findViewById(R.id.ready_edittext).performClick();
        host.until(() -> host.current() == postcard);

        postcard.findViewById(R.id.open_edit_sign).performClick();
        SignActivity sign = host.until(SignActivity.class);
        // The stroke goes down at (20, 20), moves through (120, 60) and lifts at (220, 30).
        Cards.stroke(sign.findViewById(R.id.image_sign), 20, 20, 120, 60, 220, 30);
        sign.findViewById(R.id.ready_sign).performClick();
        host.until(() -> host.current() == postcard);

        postcard.findViewById(R.id.open_edit_address).performClick();
        // The state is left empty; the country is typed first and then picked from the list.
        AddressActivity address = Cards.typeAddress(host, "");
        address.findViewById(R.id.country).performClick();
        CountriesListActivity countries = host.until(CountriesListActivity.class);
        ListView list = countries.findViewById(R.id.countries_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Switzerland".equals(list.getAdapter().getItem(i))) {
                // A click on the "Switzerland" row, with a null view and the position used as the
                // id.
                list.performItemClick(null, i, i);
            }
        }
        host.until(() -> host.current() == address);
        address.findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);
        // Reopened and done again without a new pick, the form keeps the country.
        postcard.findViewById(R.id.postcard_layout_address).performClick();
        host.until(AddressActivity.class).findViewById(R.id.ready_address).performClick();
        host.until(() -> host.current() == postcard);

        postcard.findViewById(R.id.postcard_next_button).performClick();
        PaymentActionActivity payment = host.until(PaymentActionActivity.class);
        TextView price = payment.findViewById(R.id.price);
        // The price text is filled after the screen opens, so the test waits for it before
        // checking "1.99 EUR".
        host.until(() -> price.getText().length() > 0);
        assertEquals("1.99 EUR", price.getText().toString());

        payment.findViewById(R.id.credit_button).performClick();
        PayPalWebActivity web = host.until(PayPalWebActivity.class);
        String transaction = web.getIntent().getStringExtra("token.trasaction_extra");
        WebView page = web.findViewById(R.id.web_view);
        // The checkout loads the credit-card payment path with the same transaction as a query
        // parameter.
        Uri card = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/creditcard/dopayment/", card.getPath());
        assertEquals(transaction, card.getQueryParameter("transaction"));
        P2FServer.Order order = host.server.getOrder(transaction);
        JSONObject to = order.getAddress();
        // The whole name "Ann Example" is sent as lastname, and the picked country is sent as the
        // code "ch".
        assertEquals("Ann Example|Main Street 1|8000|Zurich|ch", to.getString("lastname") + "|" + to.getString("street")
                + "|" + to.getString("zip") + "|" + to.getString("city") + "|" + to.getString("country"));
        Bitmap front = decode(order.getImages().get("front"));
        Bitmap back = decode(order.getImages().get("back"));
        // Both sides are 1900 pixels wide. The front's middle, (950, 650), shows the red montage,
        // and its corner, (20, 20), is white.
        assertEquals(1900, front.getWidth());
        assertEquals(Color.RED, front.getPixel(950, 650));
        assertEquals(Color.WHITE, front.getPixel(20, 20));
        assertEquals(1900, back.getWidth());
        // darkPixels counts pixels with alpha above 128 and an RGB sum below 384. More than 100 in
        // each region shows that the text, the signature and the address were drawn there.
        assertTrue("text on the back", darkPixels(back, 100, 120, 850, 400) > 100);
        assertTrue("signature on the back", darkPixels(back, 100, 950, 800, 1200) > 100);
        assertTrue("address on the back", darkPixels(back, 1050, 550, 1800, 1050) > 100);
        // The order's temporary files are gone once it is sent, and none was on shared storage.
        for (File folder : new File[] {payment.getCacheDir(), Environment.getExternalStorageDirectory()}) {
            // File.list returns null for a missing folder, and that is counted as zero files left.
            String[] left = folder.list((dir, name) -> name.startsWith("tmpfile"));
            assertEquals(folder.toString(), 0, left == null ? 0 : left.length);
        }

        // Reaching the payment-done page opens the email screen.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://localhost:8765/creditcard/paymentdone", null);
        EmailEnterActivity email = host.until(EmailEnterActivity.class);
        Cards.type(email.getWindow().getDecorView(), R.id.email_edittext, "ann@example.com");
        email.findViewById(R.id.go_button).performClick();
        // The alert's negative button leads back to the effects list, and the order has the typed
        // email recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.until(MainEffectsListActivity.class);
        assertEquals("ann@example.com", order.getEmail());
    }

    @Test
    public void orderImageTurnsIntoJsonWithItsBytes() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10};
        // The bytes are passed in as they are, and toJson must return exactly them.
        JSONObject json = new Image("front", new ByteArrayInputStream(png)).toJson();

        assertEquals("front", json.getString("name"));
        // NO_WRAP means the expected Base64 has no line breaks, so the two strings match only if
        // the bytes are unchanged.
        assertEquals(Base64.encodeToString(png, Base64.NO_WRAP), json.getString("raw"));
    }

    private static Bitmap decode(byte[] png) {
        // Returns null if the bytes are not a decodable image, and getWidth on that null would
        // then throw.
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
