package com.zalvetia.android.social;

/**
 * Failure of a social network call or login. The error code tells a user's refusal from any other
 * failure.
 */
public class SocialException extends Exception {
    public enum ErrorCode {
        USER_DENIED,
        UNEXPECTED
    }

    private final ErrorCode errorCode;

    public SocialException(ErrorCode errorCode) {
        this(errorCode, errorCode.name());
    }

    public SocialException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
