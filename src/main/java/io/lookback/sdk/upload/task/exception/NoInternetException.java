/*
 * A RecoverableException with only a message and no cause.
 */
package io.lookback.sdk.upload.task.exception;

public class NoInternetException extends RecoverableException {
    public NoInternetException(String message) {
        super(message);
    }
}
