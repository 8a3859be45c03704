/*
 * Event object carrying the reason text for a failed signup attempt.
 */
package io.lookback.awesome.ddp.event;

public class SignupFailedEvent {

    public final String reason;

    public SignupFailedEvent(String reason) {
        this.reason = reason;
    }

}
