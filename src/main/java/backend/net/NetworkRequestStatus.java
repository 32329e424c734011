/*
 * Outcomes of a network request: success, failure, or no network.
 */
package backend.net;

public enum NetworkRequestStatus {
    OK,
    FAILED,
    NO_NETWORK
}
