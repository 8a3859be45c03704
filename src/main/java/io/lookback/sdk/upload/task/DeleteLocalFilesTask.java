/*
 * Deletes the recording's local files of every listed type for each sequence from 1 up to the
 * recording's sequence count, then reports LOCAL_FILES_DELETED. Files that do not exist are
 * skipped and the result of each delete is ignored, so a file that cannot be removed does not stop
 * the task. With a sequence count of 0 nothing is deleted.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeleteLocalFilesTask implements Task {
  private static final List<FileType> FILES_TO_DELETE = Collections.unmodifiableList(
      Arrays.asList(
          FileType.SCREEN,
          FileType.CAMERA,
          FileType.INFO,
          FileType.TOUCHES,
          FileType.VIEWS,
          FileType.ORIENTATION,
          FileType.EVENTS,
          FileType.SESSION_TRACE
      ));

  @Override
  public ProcessingState execute(Recording recording) {
    for (int i = 0; i < recording.getSequence(); ++i) {
      for (FileType fileType : FILES_TO_DELETE) {
        // The loop index starts at 0, so i+1 covers sequences 1 to getSequence().
        File file = recording.getFile(fileType, i+1); // sequence starts at 1
        if (file.exists()) {
          file.delete();
        }
      }
    }
    return ProcessingState.LOCAL_FILES_DELETED;
  }
}
