package com.adwhirl;

/**
 * Stand-in for the AdWhirl ads library's targeting (setTestMode), which no registry serves. Test
 * mode only labels the placeholder of AdWhirlLayout.
 */
public class AdWhirlTargeting {

    private static boolean testMode;

    public static void setTestMode(boolean testMode) {
        AdWhirlTargeting.testMode = testMode;
    }

    static boolean getTestMode() {
        return testMode;
    }
}
