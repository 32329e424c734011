package com.zalvetia.android.social.helper;

public interface RequestListener<S, E> {
    /**
     * Called on the UI thread once the request has run without throwing.
     */
    void onPostExecute(E engine, S session);

    /**
     * Called on the UI thread when the login that had to come first did not succeed.
     */
    void onCancelled(E engine, S session);

    /**
     * Ignores both outcomes; override the ones of interest.
     */
    class Default<S, E> implements RequestListener<S, E> {
        @Override
        public void onPostExecute(E engine, S session) {
        }

        @Override
        public void onCancelled(E engine, S session) {
        }
    }
}
