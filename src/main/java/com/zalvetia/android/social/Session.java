package com.zalvetia.android.social;

/**
 * What the helper needs from a session: it is filled from the configuration array when first
 * made, and it tells whether a login is still needed.
 */
public interface Session {
    void configure(String[] configuration);

    boolean isLoggedIn();
}
