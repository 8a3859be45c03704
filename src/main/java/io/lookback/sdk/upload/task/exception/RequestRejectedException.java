package io.lookback.sdk.upload.task.exception;

/**
 * The server refused the request; sending it again will not help.
 */
public class RequestRejectedException extends TaskException {
    public RequestRejectedException(String message, Throwable cause) {
        super(message, cause);
    }
}
