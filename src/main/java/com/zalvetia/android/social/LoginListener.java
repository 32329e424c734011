/*
 * Hears how a login ended: it finished, it was cancelled by closing its dialog, or it failed with
 * a SocialException.
 */
package com.zalvetia.android.social;

public interface LoginListener<S> {
    void onLoginFinished(S session);

    void onLoginCanceled(S session);

    /**
     * Errors from postprocessing that are not a SocialException arrive here wrapped with the code
     * UNEXPECTED.
     */
    void onLoginFailed(S session, SocialException exception);

    /**
     * Ignores every outcome; override the ones of interest.
     */
    class Default<S> implements LoginListener<S> {
        @Override
        public void onLoginFinished(S session) {
        }

        @Override
        public void onLoginCanceled(S session) {
        }

        @Override
        public void onLoginFailed(S session, SocialException exception) {
        }
    }
}
