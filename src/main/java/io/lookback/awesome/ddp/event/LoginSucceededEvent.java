/*
 * Event object carrying the credentials from a successful login in one final, public field.
 */
package io.lookback.awesome.ddp.event;

import io.lookback.awesome.data.UserCredentials;

public class LoginSucceededEvent {

    public final UserCredentials userCredentials;

    public LoginSucceededEvent(UserCredentials userCredentials) {
        this.userCredentials = userCredentials;
    }

}
