package io.lookback.sdk.upload.task.exception;

/**
 * The file storage answered a chunk upload with an unsuccessful status.
 */
public class Non4xxStatusCodeException extends RecoverableException {
    public Non4xxStatusCodeException(int statusCode) {
        super("Upload failed with status " + statusCode + ".");
    }
}
