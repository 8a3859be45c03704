package io.lookback.sdk.record.media;

/**
 * Audio encoder used when audio is off: format detection succeeds at once, and step reports
 * WAITING until requestStop, then FINISHED, so the pipeline can finish on video alone.
 */
public class DummyAudioWorker extends AudioWorker {

  private WorkerState state;

  public DummyAudioWorker() {
    super(null, null, null);
    state = WorkerState.WAITING;
  }

  @Override
  public void destroy() {

  }

  @Override
  public WorkerState detectFormat() {
    return WorkerState.WORKING;
  }

  @Override
  public void requestStop() {
    state = WorkerState.FINISHED;
  }

  @Override
  public WorkerState step() {
    return state;
  }
}
