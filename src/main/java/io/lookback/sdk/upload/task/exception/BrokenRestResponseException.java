package io.lookback.sdk.upload.task.exception;

import retrofit.RetrofitError;

/**
 * The server's answer could not be read as the expected body.
 */
public class BrokenRestResponseException extends TaskException {
    public BrokenRestResponseException(RetrofitError error) {
        super("Broken server response: " + error.getMessage(), error);
    }
}
