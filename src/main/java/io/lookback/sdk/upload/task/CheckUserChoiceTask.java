/*
 * Turns the user's preview decision into the next processing state: DISCARDED maps to
 * USER_DISCARDED, ACCEPTED to USER_ACCEPTED, and any other preview state returns null.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;

public class CheckUserChoiceTask implements Task {
  @Override
  public ProcessingState execute(Recording recording) {
    ProcessingState next = null;
    switch (recording.getPreviewState()) {
      case DISCARDED:
        next = ProcessingState.USER_DISCARDED;
        break;
      case ACCEPTED:
        next = ProcessingState.USER_ACCEPTED;
    }
    return next;
  }
}
