/*
 * Robolectric tests of PaymentActionActivity. Each test opens the screen through openPayment on a
 * fresh AppHost, and stopHost stops that host afterwards. The two PayPal tests first wait in
 * waitForPrice for the order server's price, then click the PayPal button and check either the
 * error dialog or the checkout URL in the web view. The third test stops the server before the
 * screen opens. The PayPal instance is static and outlives a test, so stopHost also clears its
 * device reference token after each test.
 */
package de.solralor.fun.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;

import de.solralor.fun.AppHost;
import de.solralor.fun.PayPalWebActivity;
import de.solralor.fun.PaymentActionActivity;
import de.solralor.fun.R;
import de.solralor.fun.model.AddressContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The payment screen: PayPal with and without the library's device token, order server failure. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
        // getInstance is null until some test has called initWithAppID; without this reset, a
        // later test would still find the token DRT-1 from the checkout test.
        if (PayPal.getInstance() != null) {
            PayPal.getInstance().setDeviceReferenceToken(null);
        }
    }

    @Test
    public void payPalWithoutDeviceTokenShowsItsErrorAndNoCheckout() throws Exception {
        PaymentActionActivity payment = openPayment();
        waitForPrice(payment);
        payment.findViewById(R.id.payment_paypal_button).performClick();
        // Without a device reference token, the click shows the app's own PayPal error text as the
        // message of the latest dialog.
        assertEquals(payment.getString(R.string.error_paypal_internal), message());
        // One more host step shows that the click opened no other screen: the payment screen is
        // still current.
        host.step();
        assertSame(payment, host.current());
    }

    @Test
    public void payPalWithDeviceTokenOpensTheCheckoutOnTheOrderServer() throws Exception {
        // Server 0 is the sandbox for this PayPal class; the token DRT-1 must come back as the drt
        // query parameter of the checkout URL.
        PayPal.initWithAppID(RuntimeEnvironment.getApplication(), "APP-TEST", 0).setDeviceReferenceToken("DRT-1");
        PaymentActionActivity payment = openPayment();
        waitForPrice(payment);
        payment.findViewById(R.id.payment_paypal_button).performClick();
        PayPalWebActivity web = host.until(PayPalWebActivity.class);
        String transaction = web.getIntent().getStringExtra("token.trasaction_extra");
        // The checkout's transaction must be an order that the order server has recorded.
        assertTrue(host.server.getOrder(transaction) != null);
        // The URL the checkout's web view last loaded, as Robolectric's shadow records it, is
        // checked for host, path and both query parameters.
        Uri page = Uri.parse(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(web.getString(R.string.server_postcard_host), page.getEncodedAuthority());
        assertEquals("/paypal/setcheckout/", page.getPath());
        assertEquals("DRT-1", page.getQueryParameter("drt"));
        assertEquals(transaction, page.getQueryParameter("transaction"));
    }

    @Test
    public void unreachableOrderServerShowsThePaymentErrorAndNoPrice() throws Exception {
        // Stopping the server first makes the price request fail when the screen opens.
        host.server.stop();
        PaymentActionActivity payment = openPayment();
        // Waits until the latest dialog is no longer the loading ProgressDialog; the next line
        // expects the error alert in its place.
        host.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(payment.getString(R.string.error_payment), message());
        // No price was written to the price view.
        assertEquals("", ((TextView) payment.findViewById(R.id.price)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Dismissing the error dialog must finish the payment screen.
        host.until(payment::isFinishing);
    }

    /** The payment screen as the postcard opens it, with both rendered sides and the address. */
    private PaymentActionActivity openPayment() throws Exception {
        // The extras match what the postcard screen hands over in PostcardTest: an
        // AddressContainer with an empty last field, front and back PNGs of 190 by 130 pixels, and
        // the HD flag off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActionActivity.class)
                .putExtra("address.container.extra", new AddressContainer("Zurich", "Ann Example", "8000",
                        "Main Street 1", "ch", "Switzerland", ""))
                .putExtra("front_pic_url", Cards.writePng("front.png", 190, 130, Color.RED))
                .putExtra("back_pic_url", Cards.writePng("back.png", 190, 130, Color.WHITE))
                .putExtra("extra_is_hd_for_id", false);
        return (PaymentActionActivity) host.open(intent, 4);
    }

    private void waitForPrice(PaymentActionActivity payment) {
        TextView price = payment.findViewById(R.id.price);
        // A non-empty price text means the order server has answered.
        host.until(() -> price.getText().length() > 0);
        // No dialog is left showing and the screen is not finishing, so the price arrived without
        // an error.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(payment.isFinishing());
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
