package backend.net.model;

/**
 * Constants for all possible response-parameters passed from the
 * NetworkService-Intent (sent inside the Handler)
 */
public interface Response {

    /** Returns a Response-Parameter of type {@link NetworkRequestStatus} */
    String STATUS = "STATUS";

    /**
     * Returns a Response-Parameter of type String and
     * contains the location (path) of the downloaded file (in the cache).
     */
    String RESPONSE = "RESPONSE";

    /** Response-Parameter containing the origin URL of the request. */
    String REQUESTED_URL = "REQUESTED_URL";

    /** Response-Parameter containing the exception thrown during requesting the data. */
    String EXCEPTION = "EXCEPTION";
}
