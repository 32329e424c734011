package de.solralor.fun.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.solralor.fun.FacebookDialog;
import de.solralor.fun.R;
import de.solralor.fun.backend.FSBackend.AsyncFSFacade;
import de.solralor.fun.backend.FSBackend.callbacks.EmptyLocalFileSystemCallback;
import de.solralor.fun.backend.P2FNetworkServiceFacade;
import de.solralor.fun.utils.DialogHelper;

/**
 * Base of the app's screens. Its layout is photo2fun_layout_with_header: a header (back, yukee,
 * Facebook like, and an optional do button) over content_frame, into which setContentView
 * inflates the screen's own layout. The base wires the header's buttons, so they work on every
 * screen that shows it. Each screen has its own network and file-system facades, ended with the
 * screen.
 */
public class Photo2FunActivity extends Activity {

    private static final String FACEBOOK_PAGE_URL = "http://m.facebook.com/example.page?id=000000000000000&refsrc=http%3A%2F%2Fwww.facebook.com%2Fexample.page&_rdr";

    private FrameLayout contentFrame;
    private DialogHelper dialogHelper;
    private P2FNetworkServiceFacade backend;
    private AsyncFSFacade fsFacade;

    /**
     * Opens the app's Facebook page in a dialog.
     */
    protected View.OnClickListener facebookLikerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FacebookDialog facebookDialog = new FacebookDialog(Photo2FunActivity.this);
            facebookDialog.setUrl(FACEBOOK_PAGE_URL);
            facebookDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.photo2fun_layout_with_header);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);
        // The do button shows only for screens that give it a reaction.
        findViewById(R.id.do_separator).setVisibility(View.GONE);
        getDoButton().setVisibility(View.GONE);
        initButtons();

        dialogHelper = new DialogHelper(this);
        backend = new P2FNetworkServiceFacade(this);
        fsFacade = new AsyncFSFacade(this);
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        backend.shutdown();
        // The facade has no stop of its own: a last task ends its thread's looper, after the
        // tasks queued before it.
        fsFacade.addTask(new EmptyLocalFileSystemCallback<Object>() {

            @Override
            public Object doBackground() {
                Looper.myLooper().quit();
                return null;
            }
        });
        super.onDestroy();
    }

    /**
     * Inflates the screen's layout into content_frame, below the header.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(this).inflate(layoutResID, contentFrame, true);
    }

    public void hideHeader() {
        findViewById(R.id.header).setVisibility(View.GONE);
    }

    public void hideBackButton() {
        findViewById(R.id.finish).setVisibility(View.GONE);
        findViewById(R.id.back_separator).setVisibility(View.GONE);
    }

    /**
     * Back goes back, the like button opens the Facebook page; yukee does nothing. onCreate calls
     * it for every screen.
     */
    public void initButtons() {
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.facebook_like).setOnClickListener(facebookLikerListener);
        findViewById(R.id.yukee).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Shows the header's do button with the drawable and the reaction.
     */
    public void addDoButtonReaction(int drawableId, View.OnClickListener listener) {
        ImageView doButton = getDoButton();
        doButton.setImageResource(drawableId);
        doButton.setOnClickListener(listener);
        doButton.setVisibility(View.VISIBLE);
        findViewById(R.id.do_separator).setVisibility(View.VISIBLE);
    }

    public ImageView getDoButton() {
        return (ImageView) findViewById(R.id.do_button);
    }

    public void showProgressDialog() {
        dialogHelper.showProgressDialog();
    }

    public void dismissDialog() {
        dialogHelper.dismissDialog();
    }

    public void showErrorDialog() {
        showErrorDialog(R.string.error, R.string.error_occurred);
    }

    public void showErrorDialog(int messageId) {
        showErrorDialog(R.string.error, messageId);
    }

    /**
     * The screen stays open behind the dialog.
     */
    public void showErrorDialog(int titleId, int messageId) {
        dialogHelper.showErrorDialog(titleId, getString(messageId), false);
    }

    public P2FNetworkServiceFacade getBackend() {
        return backend;
    }

    public AsyncFSFacade getFsFacade() {
        return fsFacade;
    }
}
