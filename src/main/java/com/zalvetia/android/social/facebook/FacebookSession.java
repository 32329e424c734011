/*
 * The configuration fields are set by configure, while the access token starts null and alone
 * decides isLoggedIn.
 */
package com.zalvetia.android.social.facebook;

import com.zalvetia.android.social.Session;

import java.util.Arrays;

/**
 * The application's Facebook configuration and, once logged in, the user's access token.
 * Configuration items: 0 application id, 1 secret, 2 callback URL, 3.. one permission each.
 */
public class FacebookSession implements Session {
    private String applicationId;
    private String applicationSecret;
    private String callbackUrl;
    private String[] permissions;
    /**
     * Volatile so that a token written on one thread is seen by reads on any other thread without
     * locking.
     */
    private volatile String accessToken;

    @Override
    public void configure(String[] configuration) {
        applicationId = configuration[0];
        applicationSecret = configuration[1];
        callbackUrl = configuration[2];
        // Exactly three items give an empty array, not null; fewer than three throw
        // ArrayIndexOutOfBoundsException at the indexed reads above.
        permissions = Arrays.copyOfRange(configuration, 3, configuration.length);
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * Returns the array itself, so a caller that changes it changes this session's permissions.
     */
    public String[] getPermissions() {
        return permissions;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
