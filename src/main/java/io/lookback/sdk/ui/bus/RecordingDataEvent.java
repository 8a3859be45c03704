package io.lookback.sdk.ui.bus;

/**
 * Event that triggers an update of the UI data for a recording.
 *
 * @see RecordingStateEvent
 */
public class RecordingDataEvent {
}
