package io.lookback.sdk.record.media;

import android.view.Surface;

/**
 * Callers draw into getSurface() between creation and stop(); stop() finalizes the output file.
 */
public interface AvRecorder {
  /**
   * Input surface, where you should draw once the recorder is created. The recorder is able to
   * save things from the input surface to the file.
   * @return input surface
   */
  Surface getSurface();

  /**
   * Stop the recorder. Stop can be called multiple times - only first time should have affect.
   * After call to the stop() method, returned video should be ready and valid to play.
   */
  void stop();

}
