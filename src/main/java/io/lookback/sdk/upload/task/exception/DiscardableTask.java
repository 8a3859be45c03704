package io.lookback.sdk.upload.task.exception;

import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.task.Task;

/**
 * Wraps an upload step: once the user has discarded the recording the step is skipped and the
 * recording goes straight to ALL_UPLOADED, where CheckUserChoiceTask sends it to discard.
 */
public class DiscardableTask implements Task {
    private final Task task;

    private DiscardableTask(Task task) {
        this.task = task;
    }

    public static Task discardable(Task task) {
        return new DiscardableTask(task);
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, InputOutputException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        if (recording.getPreviewState() == PreviewState.DISCARDED) {
            return ProcessingState.ALL_UPLOADED;
        }
        return task.execute(recording);
    }
}
