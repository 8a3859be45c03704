/*
 * Wraps a RetrofitError as a TaskException that is not a RecoverableException, keeping the error's
 * message and the error itself as the cause.
 */
package io.lookback.sdk.upload.task.exception;

import retrofit.RetrofitError;

public class UnexpectedRetrofitException extends TaskException {
    public UnexpectedRetrofitException(RetrofitError error) {
        super("Unexpected error: " + error.getMessage(), error);
    }
}
