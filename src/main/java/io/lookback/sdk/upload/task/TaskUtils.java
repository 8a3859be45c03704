/*
 * Maps a Retrofit failure to the task exception type that callers use to decide what to do next.
 * handleRetrofitError throws in every case and never returns normally.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.upload.rest.Utils;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class TaskUtils {
    private static void handleHttp(RetrofitError error) throws RecoverableHttpException, RequestRejectedException {
        if (isRecoverableError(error)) {
            throw new RecoverableHttpException(error);
        }
        else {
            // The response body is added to the rejection message so the server's reason is kept.
            String bodyAsString = Utils.getBodyAsString(error.getResponse());
            throw new RequestRejectedException("UploadApi returned error : " + bodyAsString, error);
        }
    }

    public static void handleRetrofitError(RetrofitError error) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        switch (error.getKind()) {
            case NETWORK : throw new NetworkException(error);
            // No break is needed because handleHttp always throws, so this case never falls
            // through to CONVERSION.
            case HTTP : handleHttp(error);
            case CONVERSION : throw new BrokenRestResponseException(error);
            case UNEXPECTED : throw new UnexpectedRetrofitException(error);
            default: throw new UnexpectedRetrofitException(error);
        }
    }

    private static boolean isRecoverableError(RetrofitError error) {
        // An error without a response counts as recoverable; with a response only 400 and 404 are
        // final, so e.g. 500 or 401 becomes RecoverableHttpException while 404 becomes
        // RequestRejectedException.
        boolean result = true;
        if (error.getResponse() != null) {
            int statusCode = error.getResponse().getStatus();
            if (statusCode == 404 || statusCode == 400) {
                result = false;
            }
        }
        return result;
    }
}
