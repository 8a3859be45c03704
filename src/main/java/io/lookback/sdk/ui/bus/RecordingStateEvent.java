package io.lookback.sdk.ui.bus;

/**
 * Event that triggers an update of the status of the recording. For UI data of the
 * recording see {@link RecordingDataEvent}.
 *
 * @see RecordingDataEvent
 */
public class RecordingStateEvent {
}
