/*
 * Wires a Facebook session type, engine and login helper into the generic Helper base, and adds a
 * post action on top. post asks the base to run a listener; once it has an engine and session, it
 * shows an editable post view in a content dialog. Cancel only hides the dialog. Share queues a
 * second request that posts the view's current text to the "me" feed, then hides the dialog.
 */
package com.zalvetia.android.social.facebook;

import android.view.View;

import com.zalvetia.android.social.LoginHelper;
import com.zalvetia.android.social.facebook.widget.FacebookPostView;
import com.zalvetia.android.social.helper.Helper;
import com.zalvetia.android.social.helper.Request;
import com.zalvetia.android.social.helper.RequestListener;

import de.solralor.fun.R;

public class Facebook extends Helper<FacebookSession, FacebookEngine> {
    /**
     * Uses the library's own progress title and message string resources as the dialog texts.
     */
    public Facebook(int configurationResourceId) {
        this(configurationResourceId, R.string.progress_title, R.string.progress_message);
    }

    public Facebook(int configurationResourceId, int progressTitleResourceId, int progressMessageResourceId) {
        super(configurationResourceId, progressTitleResourceId, progressMessageResourceId);
    }

    @Override
    protected Class<FacebookSession> getSessionClass() {
        return FacebookSession.class;
    }

    @Override
    protected FacebookEngine newEngine() {
        return new FacebookEngine();
    }

    @Override
    public LoginHelper<FacebookSession> newLoginHelper() {
        return new FacebookLoginHelper();
    }

    /**
     * The message only pre-fills the view, so the user may edit it before sharing.
     */
    public void post(final String message) {
        execute(new RequestListener.Default<FacebookSession, FacebookEngine>() {
            @Override
            public void onPostExecute(FacebookEngine engine, FacebookSession session) {
                final FacebookPostView facebookPostView = new FacebookPostView(Facebook.this.getContext());
                facebookPostView.setMessage(message);
                facebookPostView.setOnCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Facebook.this.getDialogManager().hideContentDialog(facebookPostView);
                    }
                });
                facebookPostView.setOnShareClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getMessage is called inside run, so the text sent is whatever the view
                        // holds when the request runs, not a copy taken here.
                        Facebook.this.execute(new Request<FacebookSession, FacebookEngine>(){
                            @Override
                            public void run(FacebookEngine engine, FacebookSession session) throws Exception {
                                // Only the message is given; picture, link, name, caption,
                                // description and source are all passed as null.
                                engine.post(session, "me", facebookPostView.getMessage(), null, null, null, null, null, null);
                            }
                        });
                        Facebook.this.getDialogManager().hideContentDialog(facebookPostView);
                    }
                });
                Facebook.this.getDialogManager().showContentDialog(facebookPostView);
            }
        });
    }
}
