/*
 * Event object carrying the reason text for a failed login attempt.
 */
package io.lookback.awesome.ddp.event;

public class LoginFailedEvent {

    public final String reason;

    public LoginFailedEvent(String reason) {
        this.reason = reason;
    }

}
