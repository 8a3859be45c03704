/*
 * Declares the contract shared by the upload steps: each takes a recording, may update it, and
 * returns the processing state it has reached.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.InputOutputException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

/**
 * The throws clause is the widest set; implementations may narrow it, as VideoThumbnailTask
 * declares none.
 */
public interface Task {
    /*
     * Runs the task for the recording and returns its next processing state.
     */
    ProcessingState execute(Recording recording) throws BrokenRestResponseException, InputOutputException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException;
}
