package io.lookback.sdk.record.media;

/**
 * What one step of a pipeline worker did: WAITING had nothing to do, WORKING moved data, ERROR
 * reported a failure to the ErrorHandler, FINISHED is done after a stop request.
 */
public enum WorkerState {
  WAITING,
  WORKING,
  ERROR,
  FINISHED
}
