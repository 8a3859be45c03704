/*
 * Submits the recording's group to its upload API with the team token, the group id and publish
 * set to false, then reports GROUP_SUBMITTED. This differs from GroupReviewTask, which sends
 * publish as true. Retrofit failures go to TaskUtils.handleRetrofitError, and if that returns
 * without throwing the task still reports GROUP_SUBMITTED.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.GroupSubmitRequest;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class GroupSubmitTask implements Task {
    private final UploadApiFactory uploadApiFactory;

    public GroupSubmitTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        GroupSubmitRequest groupSubmitRequest = new GroupSubmitRequest();
        groupSubmitRequest.teamToken = recording.getToken();
        groupSubmitRequest.groupId = recording.getId();
        groupSubmitRequest.publish = false;

        try {
            uploadApiFactory
                    .create(recording.getUploadApiUrl())
                    .groupSubmit(groupSubmitRequest);
        } catch (RetrofitError e) {
            TaskUtils.handleRetrofitError(e);
        }

        return ProcessingState.GROUP_SUBMITTED;
    }
}
