package com.zalvetia.android.social.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalvetia.android.social.HttpEngine;
import com.zalvetia.android.social.LoginHelper;
import com.zalvetia.android.social.LoginListener;
import com.zalvetia.android.social.Session;
import com.zalvetia.android.social.SocialException;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a network's engine, session and login to a screen. The engine and its HTTP client live
 * from create to destroy; the session outlives the screen and stays until clearSession. Requests
 * log in first when needed and then run off the UI thread behind a progress dialog.
 */
public abstract class Helper<S extends Session, E extends HttpEngine> {
    private static final String TAG = "Helper";

    /**
     * Sessions by session class, kept for the life of the process.
     */
    private static final Map<Class<?>, Session> SESSIONS = new HashMap<Class<?>, Session>();

    private final int configurationResourceId;
    private final int progressTitleResourceId;
    private final int progressMessageResourceId;

    private Activity activity;
    private E engine;
    private DialogManager dialogManager;
    /**
     * Requests on their way, which still need the engine, and whether destroy came meanwhile.
     */
    private int runningRequests;
    private boolean destroyed;

    public Helper(int configurationResourceId, int progressTitleResourceId, int progressMessageResourceId) {
        this.configurationResourceId = configurationResourceId;
        this.progressTitleResourceId = progressTitleResourceId;
        this.progressMessageResourceId = progressMessageResourceId;
    }

    protected abstract Class<S> getSessionClass();

    protected abstract E newEngine();

    protected abstract LoginHelper<S> newLoginHelper();

    public void create(Activity activity) {
        this.activity = activity;
        dialogManager = new DialogManager(activity);
        engine = newEngine();
        engine.create();
        destroyed = false;
    }

    /**
     * Does nothing when create never ran. A request on its way keeps the engine until it ends.
     */
    public void destroy() {
        destroyed = true;
        if (engine != null && runningRequests == 0) {
            engine.destroy();
        }
    }

    public Context getContext() {
        return activity;
    }

    public E getEngine() {
        return engine;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    /**
     * The kept session, or a new one filled from the configuration array when none is kept.
     */
    public S getSession() {
        synchronized (SESSIONS) {
            Class<S> sessionClass = getSessionClass();
            S session = sessionClass.cast(SESSIONS.get(sessionClass));
            if (session == null) {
                try {
                    session = sessionClass.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("cannot create session " + sessionClass, e);
                }
                session.configure(activity.getResources().getStringArray(configurationResourceId));
                SESSIONS.put(sessionClass, session);
            }
            return session;
        }
    }

    public void clearSession() {
        synchronized (SESSIONS) {
            SESSIONS.remove(getSessionClass());
        }
    }

    private void storeSession(S session) {
        synchronized (SESSIONS) {
            SESSIONS.put(getSessionClass(), session);
        }
    }

    /**
     * A login helper for the current session; a finished login keeps the session before the
     * listener hears of it.
     */
    public LoginHelper<S> getLoginHelper(final LoginListener<S> listener) {
        LoginHelper<S> loginHelper = newLoginHelper();
        loginHelper.init(activity, getSession(), new LoginListener<S>() {
            @Override
            public void onLoginFinished(S session) {
                storeSession(session);
                listener.onLoginFinished(session);
            }

            @Override
            public void onLoginCanceled(S session) {
                listener.onLoginCanceled(session);
            }

            @Override
            public void onLoginFailed(S session, SocialException exception) {
                listener.onLoginFailed(session, exception);
            }
        });
        return loginHelper;
    }

    public void execute(Request<S, E> request) {
        execute(request, new RequestListener.Default<S, E>());
    }

    public void execute(RequestListener<S, E> listener) {
        execute(null, listener);
    }

    /**
     * Logs in first when the session is not logged in; a cancelled or failed login reaches the
     * listener as onCancelled.
     */
    public void execute(final Request<S, E> request, final RequestListener<S, E> listener) {
        S session = getSession();
        if (session.isLoggedIn()) {
            run(request, listener, session);
        } else {
            getLoginHelper(new LoginListener<S>() {
                @Override
                public void onLoginFinished(S session) {
                    run(request, listener, session);
                }

                @Override
                public void onLoginCanceled(S session) {
                    listener.onCancelled(engine, session);
                }

                @Override
                public void onLoginFailed(S session, SocialException exception) {
                    Log.e(TAG, "login failed", exception);
                    listener.onCancelled(engine, session);
                }
            }).login();
        }
    }

    /**
     * Without a request the listener hears at once. A request that throws is logged and its
     * listener is not told of success.
     */
    private void run(final Request<S, E> request, final RequestListener<S, E> listener, final S session) {
        if (request == null) {
            listener.onPostExecute(engine, session);
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                activity.getString(progressTitleResourceId), activity.getString(progressMessageResourceId), true);
        runningRequests++;
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    request.run(engine, session);
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception exception) {
                if (--runningRequests == 0 && destroyed) {
                    engine.destroy();
                }
                progressDialog.dismiss();
                if (exception == null) {
                    listener.onPostExecute(engine, session);
                } else {
                    Log.e(TAG, "request failed", exception);
                }
            }
        }.execute();
    }
}
