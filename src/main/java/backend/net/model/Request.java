/*
 * Names the intent extras that carry request parameters. Each constant holds a fully qualified key
 * string, returned by getKey, so the code that puts an extra and the code that reads it use the
 * same name.
 */
package backend.net.model;

/**
 * Enum for all possible request-parameters placed inside the Intent.
 */
public enum Request {
    EXTRA_MESSENGER("com.bmwetvous.android.backend.net.NetworkService.EXTRA_MESSENGER"),
    URL("com.bmwetvous.android.backend.net.NetworkService.URL"),
    ACTION("com.bmwetvous.android.backend.net.NetworkService.ACTION"),
    IGNORE_CACHE("com.bmwetvous.android.backend.net.NetworkService.IGNORE_CACHE"),
    USE_CACHE_ON_NO_NETWORK("com.bmwetvous.android.backend.net.NetworkService.USE_CACHE_ON_NO_NETWORK"),
    SEND_POST_VALUES("com.bmwetvous.android.backend.net.NetworkService.SEND_POST_VALUES");

    private String key;

    private Request(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
