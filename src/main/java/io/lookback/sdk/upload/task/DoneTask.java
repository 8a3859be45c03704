/*
 * Terminal step that leaves the recording in the DONE state without doing any work.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;

public class DoneTask implements Task {
    @Override
    public ProcessingState execute(Recording recording) {
        return ProcessingState.DONE;
    }
}
