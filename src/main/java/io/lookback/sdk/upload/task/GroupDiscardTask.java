/*
 * Asks the recording's upload API to discard the recording's group, identified by the team token
 * and group id, and reports GROUP_DISCARDED. A Retrofit failure is passed to
 * TaskUtils.handleRetrofitError. If that call returns instead of throwing, the task still reports
 * GROUP_DISCARDED.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.GroupDiscardRequest;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableHttpException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class GroupDiscardTask implements Task {
    private final UploadApiFactory uploadApiFactory;

    public GroupDiscardTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, NetworkException, RecoverableHttpException, RequestRejectedException, UnexpectedRetrofitException {
        GroupDiscardRequest groupDiscardRequest = new GroupDiscardRequest();
        groupDiscardRequest.teamToken = recording.getToken();
        groupDiscardRequest.groupId = recording.getId();

        try {
            // A new API client is created for each call from the recording's upload API URL.
            uploadApiFactory
                    .create(recording.getUploadApiUrl())
                    .groupDiscard(groupDiscardRequest);
        } catch (RetrofitError e) {
            TaskUtils.handleRetrofitError(e);
        }

        return ProcessingState.GROUP_DISCARDED;
    }
}
