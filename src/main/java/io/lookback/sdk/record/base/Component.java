package io.lookback.sdk.record.base;

/**
 * Represents components that can be stopped
 */
public interface Component {
  /**
   * Called once per component by RecordingRecorder when recording stops.
   */
  public void stop() throws ComponentException;
}
