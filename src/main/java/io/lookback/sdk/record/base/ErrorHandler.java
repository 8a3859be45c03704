package io.lookback.sdk.record.base;

/**
 * Interface for reporting errors back to {@code Component}
 * during recording.
 */
public interface ErrorHandler {

  /**
   * CameraRecorder reports failures from camera callbacks here instead of throwing.
   */
  void error(String errorMessage);

  void error(String errorMessage, Exception e);
}
