package com.adwhirl.adapters;

/**
 * Stand-in for the AdWhirl ads library's adapter settings (setGoogleAdSenseAppName,
 * setGoogleAdSenseCompanyName), which no registry serves. It keeps the names; no ad network is
 * asked.
 */
public class AdWhirlAdapter {

    private static String googleAdSenseAppName;
    private static String googleAdSenseCompanyName;

    public static void setGoogleAdSenseAppName(String appName) {
        googleAdSenseAppName = appName;
    }

    public static void setGoogleAdSenseCompanyName(String companyName) {
        googleAdSenseCompanyName = companyName;
    }
}
