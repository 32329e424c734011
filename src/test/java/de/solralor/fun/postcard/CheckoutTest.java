/*
 * Tests the credit-card web checkout and the email entry screen. The checkout test calls the
 * WebView's client directly with page URLs and checks the alert or toast each one produces. The
 * email tests type an address, press go or back, and check the alert text and whether the screen
 * finishes. openEmail starts EmailEnterActivity with a transaction extra, and message() reads the
 * latest alert's text.
 */
package de.solralor.fun.postcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.solralor.fun.AppHost;
import de.solralor.fun.EmailEnterActivity;
import de.solralor.fun.PayPalWebActivity;
import de.solralor.fun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The web checkout's page markers and the email entry's checks. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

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
    public void errorPageWarnsAndCancelPageClosesTheCheckout() {
        // The transaction extra key must match the one the activity reads.
        PayPalWebActivity web = (PayPalWebActivity) host.open(new Intent(RuntimeEnvironment.getApplication(),
                PayPalWebActivity.class).putExtra("token.trasaction_extra", "T-1"), 1);
        WebView page = web.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // onPageStarted is called directly, without loading anything, so only the URL path decides
        // the reaction. The error page shows an alert and keeps the checkout open.
        client.onPageStarted(page, "https://localhost:8765/error/error", null);
        assertEquals(web.getString(R.string.error_payment), message());
        assertFalse(web.isFinishing());
        // The cancel page shows a toast and then finishes the checkout.
        client.onPageStarted(page, "https://localhost:8765/paypal/cancelsetcheckout", null);
        assertEquals(web.getString(R.string.cancel_checkout), ShadowToast.getTextOfLatestToast());
        host.until(web::isFinishing);
    }

    @Test
    public void invalidAddressAndRefusedAddressKeepTheEmailScreen() {
        // The transaction id "T-unknown" is one the test expects the server to refuse when the
        // address is set.
        EmailEnterActivity email = openEmail("T-unknown");
        // An address without "@" gets the incorrect_email alert.
        Cards.type(email.getWindow().getDecorView(), R.id.email_edittext, "ann at example");
        email.findViewById(R.id.go_button).performClick();
        assertEquals(email.getString(R.string.incorrect_email), message());

        Cards.type(email.getWindow().getDecorView(), R.id.email_edittext, "ann@example.com");
        email.findViewById(R.id.go_button).performClick();
        assertEquals(email.getString(R.string.fail_set_email), message());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After the refusal alert is dismissed and the host steps, the email screen is still open.
        host.step();
        assertFalse(email.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingTheEmailScreen() {
        EmailEnterActivity email = openEmail("T-2");
        email.onBackPressed();
        assertEquals(email.getString(R.string.sure_exit), message());
        // The negative button keeps the user on the screen, and the positive one below leaves it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.step();
        assertFalse(email.isFinishing());

        email.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.until(email::isFinishing);
        // A confirmed leave finishes with result code 176, which the test checks exactly.
        assertEquals(176, shadowOf(email).getResultCode());
    }

    private EmailEnterActivity openEmail(String transaction) {
        return (EmailEnterActivity) host.open(new Intent(RuntimeEnvironment.getApplication(), EmailEnterActivity.class)
                .putExtra("token.trasaction_extra", transaction), 1);
    }

    /**
     * Reads the message of the most recent alert dialog.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
