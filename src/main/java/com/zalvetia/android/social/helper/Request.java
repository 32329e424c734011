package com.zalvetia.android.social.helper;

/**
 * Work done off the UI thread with a created engine and a logged-in session.
 */
public interface Request<S, E> {
    void run(E engine, S session) throws Exception;
}
