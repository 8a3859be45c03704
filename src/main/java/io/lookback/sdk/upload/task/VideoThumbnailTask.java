/*
 * Generates the recording's thumbnails through Thumbnails and always reports THUMBNAILS_GENERATED,
 * declaring no checked exceptions.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.Thumbnails;

public class VideoThumbnailTask implements Task {
    @Override
    public ProcessingState execute(Recording recording) {
        Thumbnails.generateThumbnails(recording);
        return ProcessingState.THUMBNAILS_GENERATED;
    }
}
