package com.paypal.android.MEP;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the PayPal payment library (MEP), which no registry serves with these members:
 * getInstance, initWithAppID, setLanguage, getDeviceReferenceToken, isLibraryInitialized,
 * setLibraryInitialized. Like any billing stand-in it answers unpaid: it gives no device
 * reference token, so the app shows its own PayPal error, unless a test gives it one with
 * setDeviceReferenceToken. It connects to nothing.
 */
public class PayPal {

    private static final String TAG = "PayPal";

    private static PayPal instance;

    private final String appId;
    private final int server;
    private String language;
    private boolean libraryInitialized;
    private String deviceReferenceToken;

    private PayPal(String appId, int server) {
        this.appId = appId;
        this.server = server;
    }

    /** Null until initWithAppID. */
    public static PayPal getInstance() {
        return instance;
    }

    /** Server 0 is the sandbox, 1 the live server. */
    public static PayPal initWithAppID(Context context, String appId, int server) {
        instance = new PayPal(appId, server);
        Log.i(TAG, "initialised for " + appId + " on server " + server);
        return instance;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** Null unless a test gave one. */
    public String getDeviceReferenceToken() {
        return deviceReferenceToken;
    }

    /** For tests only: the token that a paid-up library would give. */
    public void setDeviceReferenceToken(String deviceReferenceToken) {
        this.deviceReferenceToken = deviceReferenceToken;
    }

    public boolean isLibraryInitialized() {
        return libraryInitialized;
    }

    public void setLibraryInitialized(boolean libraryInitialized) {
        this.libraryInitialized = libraryInitialized;
    }
}
