package io.lookback.sdk.upload.task.exception;

/**
 * A failure that may pass by itself; RecordingProcessor retries the recording later.
 */
public class RecoverableException extends TaskException {
    public RecoverableException(String message) {
        super(message);
    }

    public RecoverableException(String message, Throwable cause) {
        super(message, cause);
    }
}
