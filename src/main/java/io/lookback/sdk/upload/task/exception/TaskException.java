package io.lookback.sdk.upload.task.exception;

/**
 * Failure of an upload task. RecordingProcessor stores the message on the recording and reports it.
 */
public class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
