package com.zalvetia.android.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a network's login page in a WebView dialog and watches the pages it reaches. Once
 * processUrl accepts a page, the dialog closes and postprocessing runs off the UI thread; the
 * listener then hears whether the login finished or failed. Closing the dialog cancels the login.
 */
public abstract class LoginHelper<S> {
    private static final String TAG = "LoginHelper";

    private Context context;
    private S session;
    private LoginListener<S> listener;
    private Dialog dialog;
    /**
     * Set once the outcome is known, so later pages and callbacks are ignored.
     */
    private boolean finished;

    public void init(Context context, S session, LoginListener<S> listener) {
        this.context = context;
        this.session = session;
        this.listener = listener;
    }

    public void login() {
        finished = false;

        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient());

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (!finished) {
                    finished = true;
                    listener.onLoginCanceled(session);
                }
            }
        });
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initCookies(context, session);
        webView.loadUrl(prepareLoginUrl(session));
    }

    protected abstract void initCookies(Context context, S session);

    protected abstract String prepareLoginUrl(S session);

    /**
     * True when the url completes the login. A url that ends it with an error calls fail.
     */
    protected abstract boolean processUrl(WebView view, S session, String url);

    /**
     * True when the helper took care of the url and the WebView must not load it.
     */
    protected abstract boolean shouldOverride(WebView view, S session, String url);

    protected abstract boolean isLoginFormUrl(String url);

    /**
     * Runs off the UI thread after processUrl accepted a url; a thrown exception fails the login.
     */
    protected abstract void postprocessing(S session) throws Exception;

    protected void fail(SocialException exception) {
        finished = true;
        dialog.dismiss();
        listener.onLoginFailed(session, exception);
    }

    protected void startViewActivity(Uri uri) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void complete() {
        finished = true;
        dialog.dismiss();
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    postprocessing(session);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                if (exception == null) {
                    listener.onLoginFinished(session);
                } else if (exception instanceof SocialException) {
                    listener.onLoginFailed(session, (SocialException) exception);
                } else {
                    Log.e(TAG, "login postprocessing failed", exception);
                    listener.onLoginFailed(session, new SocialException(SocialException.ErrorCode.UNEXPECTED, exception.toString()));
                }
            }
        }.execute();
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (finished) {
                return true;
            }
            if (processUrl(view, session, url)) {
                complete();
                return true;
            }
            // processUrl may have ended the login through fail
            if (finished) {
                return true;
            }
            return shouldOverride(view, session, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Redirects may reach the page without passing shouldOverrideUrlLoading.
            if (!finished && processUrl(view, session, url)) {
                complete();
            }
            if (finished) {
                view.stopLoading();
                return;
            }
            if (isLoginFormUrl(url)) {
                // a WebView in a dialog gets the keyboard for the form's fields only with focus
                view.requestFocus(View.FOCUS_DOWN);
            }
            super.onPageStarted(view, url, favicon);
        }
    }
}
