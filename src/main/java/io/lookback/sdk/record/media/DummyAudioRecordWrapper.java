package io.lookback.sdk.record.media;

/**
 * Audio source used when audio is off: step always reports WAITING and destroy does nothing.
 */
public class DummyAudioRecordWrapper extends AudioRecordWrapper {

  public DummyAudioRecordWrapper() {
    super(null, null, null);
  }

  @Override
  public void destroy() {

  }

  @Override
  public WorkerState step() {
    return WorkerState.WAITING;
  }
}
