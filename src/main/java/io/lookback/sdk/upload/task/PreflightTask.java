/*
 * Sends a preflight request for a recording to the upload API at the recording's upload API URL,
 * then logs the server's developer message as a warning. The request is built from the recording's
 * token and the SDK version. A Retrofit failure is turned into one of the task exceptions by
 * TaskUtils.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.app.SdkSettings;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.PreflightRequest;
import io.lookback.sdk.upload.rest.PreflightResponse;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;
import io.lookback.sdk.util.Log;

import retrofit.RetrofitError;

/**
 * Sends a preflight request to the upload API and logs any developer message it returns.
 */
public class PreflightTask implements Task {
    private final UploadApiFactory uploadApiFactory;

    public PreflightTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        PreflightRequest request = generateRequest(recording);
        PreflightResponse response = null;
        try {
            response = uploadApiFactory.create(recording.getUploadApiUrl()).preflight(request);
        }
        catch (RetrofitError e) {
            // handleRetrofitError throws for every kind of error, so response is non-null whenever
            // execution reaches the check below.
            TaskUtils.handleRetrofitError(e);
        }
        if (response.developerMessage != null) {
            Log.w(response.developerMessage);
        }
        // PREFLIGHT is returned whether or not a developer message was present.
        return ProcessingState.PREFLIGHT;
    }

    private PreflightRequest generateRequest(Recording recording) {
        PreflightRequest request = new PreflightRequest();
        request.teamToken = recording.getToken();
        request.iconModificationTimestamp = 0L;
        request.libraryVersion = SdkSettings.SDK_VERSION;
        return request;
    }
}
