/*
 * Runs a payment in a WebView against the host named by server_postcard_host. onCreate chooses the
 * flow from the intent extras. With a transaction id but no PayPal token it opens the credit card
 * page; with a nonempty token it opens the PayPal checkout page; a missing transaction or an empty
 * token shows an error dialog instead. The WebViewClient watches page URLs for "error/error",
 * "cancelsetcheckout" and "paymentdone" to show an error, close, or open EmailEnterActivity. When
 * that activity returns result 176, this one passes the same result up and finishes.
 */
package de.solralor.fun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import de.solralor.fun.utils.PaymentUtils;

public class PayPalWebActivity extends PaymentActivity {

    /**
     * Lets onActivityResult recognize the result coming back from EmailEnterActivity.
     */
    private static final int REQUEST_CODE = 1;
    private static final String URL_POINT_PAYPAL = "/paypal/setcheckout/";
    private static final String URL_POINT_CREDITCARD = "/creditcard/dopayment/";
    private static final String TAG = "Payment Module.WebActivity";

    private WebView web;
    private String transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypalweb);

        web = (WebView) findViewById(R.id.web_view);
        web.setVerticalScrollBarEnabled(false);
        
        // The progress dialog is dismissed by onPageFinished in the client that prepareWebView
        // installs.
        showProgressDialog();
        
        web.setHorizontalScrollBarEnabled(false);

        Bundle extras = getIntent().getExtras();

        Log.e("payment web", "init webView");

        if (extras == null) {
            showErrorDialog();
        } else {
            String token = (String) extras.get("token.paypal_extra");
            transaction = (String) extras.get("token.trasaction_extra");

            if(transaction == null) {
                showErrorDialog(R.string.payment, R.string.error_payment);
            } else {
                // A null token selects the credit card flow, while an empty string is treated as a
                // PayPal error rather than as credit card.
                if(token == null) {
                    // Must run before loading, so the client and JavaScript are in place for the
                    // first page.
                    prepareWebView();
                    gotoShowCreditCardAction(transaction);
                } else {
                    if (TextUtils.isEmpty(token)) {
                        showErrorDialog(R.string.payment, R.string.error_paypal_internal);
                    }
                    else {
                        prepareWebView();

                        gotoShowPayPalAction(token, transaction);
                    }
                }
            }
        }
    }

    private void gotoShowCreditCardAction(String transaction) {
        Uri.Builder builder = new Uri.Builder();

        String serverWebUrl = getString(R.string.server_postcard_host);
        builder.scheme("https").encodedAuthority(serverWebUrl).
                path(URL_POINT_CREDITCARD);

        builder.appendQueryParameter("transaction", transaction);

        Log.e(TAG, PaymentUtils.getLanguageShortCut());
        builder.appendQueryParameter("language", PaymentUtils.getLanguageShortCut());

        Uri uri = builder.build();

        Log.e(TAG, uri.toString());

        web.loadUrl(uri.toString());
    }

    private void gotoShowPayPalAction(String token, String transaction) {
        Uri.Builder builder = new Uri.Builder();

        String serverWebUrl = getString(R.string.server_postcard_host);
        builder.scheme("https").encodedAuthority(serverWebUrl).
                path(URL_POINT_PAYPAL);

        // appendQueryParameter encodes the token and transaction values.
        builder.appendQueryParameter("drt", token);

        builder.appendQueryParameter("transaction", transaction);

        Uri uri = builder.build();

        // the query carries the payment token, so only the path is logged
        Log.e(TAG, uri.getPath());

        web.loadUrl(uri.toString());
    }

    private void prepareWebView() {
        web.setBackgroundColor(Color.WHITE);
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setPluginsEnabled(true);
        // Every page is fetched from the network, never from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setLoadWithOverviewMode(true);
        web.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                Log.e(TAG, PayPalWebActivity.this.getString(R.string.error_occurred)
                        + " ; " + description);

                // Shows the WebView's own description text rather than a string resource.
                showErrorDialog(R.string.payment, description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Markers are matched as substrings anywhere in the URL and checked in this order,
                // so a URL containing both "error/error" and "paymentdone" is handled as an error.
                if (url.contains("error/error")) {
                    // internal server error
                    showErrorDialog(R.string.paypal, R.string.error_payment);
                    Toast.makeText(PayPalWebActivity.this, R.string.error, Toast.LENGTH_SHORT).show();

                } else if (url.contains("cancelsetcheckout")) {

                    Toast.makeText(PayPalWebActivity.this, R.string.cancel_checkout, Toast.LENGTH_SHORT).show();

                    web.stopLoading();
                    finish();

                } else if (url.contains("paymentdone")) {

                    Toast.makeText(PayPalWebActivity.this, R.string.payment_done, Toast.LENGTH_SHORT).show();

                    // Passes the transaction id on under the same extra key that
                    // EmailEnterActivity reads.
                    Intent email = new Intent(PayPalWebActivity.this, EmailEnterActivity.class);
                    email.putExtra("token.trasaction_extra", transaction);

                    startActivityForResult(email, REQUEST_CODE);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            	// Runs for every finished page, including the pages that carry a marker.
            	PayPalWebActivity.this.dismissDialog();
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Same markers as in onPageStarted; "paymentdone" is left alone here because
                // onPageStarted already opens the email screen.
                if (url.contains("error/error")) {
                    showErrorDialog(R.string.paypal, R.string.error_payment);
                } else if (url.contains("cancelsetcheckout")) {
                    web.stopLoading();
                    finish();
                }
                else if (url.contains("paymentdone")) {
                    // handled in onPageStarted
                }
                else {
                    view.loadUrl(url);
                }
                // Returning false lets the WebView go on loading the URL itself.
                return false;
            }
        });
    }

    /**
     * Default back handling finishes the activity without setting a result.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves this activity open.
        if (requestCode == REQUEST_CODE) {
            if(resultCode == 176) {
                setResult(176);
                finish();
            }
        }
    }
}
