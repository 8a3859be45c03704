package io.lookback.awesome.ddp.event;

/**
 * Trigger this event when new team has been created.
 */
public class NewTeamSucceededEvent {
}
