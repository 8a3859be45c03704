/*
 * A plain TaskException, not a RecoverableException, carrying a message and its cause.
 */
package io.lookback.sdk.upload.task.exception;

public class InputOutputException extends TaskException {
    public InputOutputException(String message, Throwable cause) {
        super(message, cause);
    }
}
