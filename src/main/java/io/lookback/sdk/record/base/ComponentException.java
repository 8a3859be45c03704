package io.lookback.sdk.record.base;

/**
 * Exception used for providing errors from {@code Component}.
 */
public class ComponentException extends Exception {

  /**
   * RecordingRecorder.stop shows this message to the user in an overlay.
   */
  public ComponentException(String message, Throwable e) {
    super(message, e);
  }
}
