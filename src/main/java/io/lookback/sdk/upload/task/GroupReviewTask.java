/*
 * Sends a group review request to the recording's upload API with publish set to true, then
 * reports GROUP_REVIEWED. The request carries the team token, the group id and a metadata object.
 * The recording's project id is copied into the metadata only when it is non-null and non-empty;
 * otherwise the metadata's project id is left as Metadata sets it. Retrofit failures go to
 * TaskUtils.handleRetrofitError, and if that returns the task still reports GROUP_REVIEWED.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.GroupReviewRequest;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class GroupReviewTask implements Task {
    private final UploadApiFactory uploadApiFactory;

    public GroupReviewTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    @Override
    public ProcessingState execute(Recording recording)
            throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        GroupReviewRequest groupReviewRequest = new GroupReviewRequest();
        groupReviewRequest.teamToken = recording.getToken();
        groupReviewRequest.groupId = recording.getId();
        groupReviewRequest.publish = true;

        // Metadata is always attached, even when there is no project id to put in it.
        groupReviewRequest.metadata = new GroupReviewRequest.Metadata();
        if (recording.getProjectId() != null && recording.getProjectId().length() > 0) {
            groupReviewRequest.metadata.projectId = recording.getProjectId();
        }

        try {
            uploadApiFactory
                    .create(recording.getUploadApiUrl())
                    .groupReview(groupReviewRequest);
        } catch (RetrofitError e) {
            TaskUtils.handleRetrofitError(e);
        }

        return ProcessingState.GROUP_REVIEWED;
    }
}
