/*
 * Event object carrying the reason text for a failed team creation.
 */
package io.lookback.awesome.ddp.event;

public class NewTeamFailedEvent {

    public final String reason;

    public NewTeamFailedEvent(String reason) {
        this.reason = reason;
    }

}
