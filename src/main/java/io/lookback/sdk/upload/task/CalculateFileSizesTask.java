/*
 * Records the sizes of the recording's files on the recording itself and moves it to
 * FILE_SIZES_CALCULATED.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.FileSizes;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;

public class CalculateFileSizesTask implements Task {

    @Override
    public ProcessingState execute(Recording recording) {
        recording.setFileSizes(FileSizes.calculate(recording));
        return ProcessingState.FILE_SIZES_CALCULATED;
    }
}
