package io.lookback.sdk.upload.task.exception;

import retrofit.RetrofitError;

/**
 * An HTTP failure worth retrying: a status other than 400 or 404, or no response at all.
 */
public class RecoverableHttpException extends RecoverableException {
    public RecoverableHttpException(RetrofitError error) {
        super(error.getResponse() != null
                ? "Server returned " + error.getResponse().getStatus() + "."
                : "Server error: " + error.getMessage(), error);
    }
}
