package io.lookback.awesome.ddp.event;

/**
 * Emitted each time teams collection updates.
 */
public class TeamCollectionEvent {
}
