package de.solralor.fun.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import de.solralor.fun.R;

/**
 * The news dialog: the news HTML in a WebView, its images resolved against the app's assets, and
 * a close button. The bundled default page is cancelable (back or a touch outside closes it); the
 * server's news closes only by its close button.
 */
public class VukeeDialog extends Dialog {

    private static final String ASSETS_BASE_URL = "file:///android_asset/";

    private final WebView webView;

    public VukeeDialog(Context context, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.vukee_dialog);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        webView = (WebView) findViewById(R.id.vukee_dialog_webview);
        findViewById(R.id.close_vukee_dialog).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setHtml(String html) {
        webView.loadDataWithBaseURL(ASSETS_BASE_URL, html, "text/html", "UTF-8", null);
    }
}
