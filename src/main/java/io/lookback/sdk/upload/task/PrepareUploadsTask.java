/*
 * Asks the upload API to prepare uploads for a recording, identified by its token and id. It
 * stores the returned upload URLs and the session data built from the response on the recording.
 * ResumeUploads later reads the recording token from that stored session data when it requests
 * URLs for each upload.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.app.SdkSettings;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.PrepareUploadsRequest;
import io.lookback.sdk.upload.rest.PrepareUploadsResponse;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

/**
 * Asks the upload API to prepare uploads for a recording and stores
 * the returned upload URLs and session data on it.
 */
public class PrepareUploadsTask implements Task {
    int sequence = 1;

    private final UploadApiFactory uploadApiFactory;

    public PrepareUploadsTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        PrepareUploadsResponse response = null;
        try {
            response = uploadApiFactory.create(recording.getUploadApiUrl()).prepareUploads(generateRequest(recording));
            // The recording is updated only after the call returns; on a Retrofit error
            // handleRetrofitError throws, so neither the URLs nor the session data change.
            recording.setUploadUrls(response);
            recording.setSessionData(response.toSessionData());
        }
        catch (RetrofitError e) {
            TaskUtils.handleRetrofitError(e);
        }
        return ProcessingState.PREPARE_UPLOADS;
    }

    private PrepareUploadsRequest generateRequest(Recording recording) {
        PrepareUploadsRequest request = new PrepareUploadsRequest();
        request.sdkVersion = SdkSettings.SDK_VERSION;
        request.teamToken = recording.getToken();
        // The recording id is sent as the group id, and ResumeUploads sends the same token and
        // group id pair.
        request.groupId = recording.getId();
        return request;
    }
}
