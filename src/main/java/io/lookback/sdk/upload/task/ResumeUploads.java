/*
 * Requests fresh upload URLs for one chunk of a recording from the upload API and stores them on
 * the recording, replacing the previous ones. Upload tasks call execute right before reading the
 * URL for their file type. The request carries the recording token from the session data that
 * PrepareUploadsTask stored. It also lists every uploadable file name, not just the one being
 * uploaded.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.app.SdkSettings;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.ResumeUploadsRequest;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class ResumeUploads {
    private final UploadApiFactory uploadApiFactory;

    public ResumeUploads(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    public void execute(Recording recording, int chunk_index) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        try {
            ResumeUploadsRequest request = generateRequest(recording, chunk_index);
            recording.setUploadUrls(uploadApiFactory.create(recording.getUploadApiUrl()).resumeUploads(request));
        }
        catch (RetrofitError e) {
            // TaskUtils always throws here, so on failure the recording keeps its previous URLs.
            TaskUtils.handleRetrofitError(e);
        }
    }

    private ResumeUploadsRequest generateRequest(Recording recording, int chunk_index) {
        ResumeUploadsRequest request = new ResumeUploadsRequest();
        request.sdkVersion = SdkSettings.SDK_VERSION;
        request.teamToken = recording.getToken();
        request.groupId = recording.getId();
        // The API's sequence is one-based: chunk index 0 becomes sequence 1, and index 2 becomes
        // 3.
        request.sequence = chunk_index + 1;
        request.recording_token = recording.getSessionData().recordingToken;
        request.filesList = FileType.allUploadableFileNames();
        return request;
    }
}
