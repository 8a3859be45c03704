package io.lookback.sdk.ui.bus;

/**
 * Event that triggers an update of the user data.
 */
public class UserDataEvent {

    /**
     * Has no fields. Posting it is the whole signal.
     */
    public UserDataEvent() {
    }
}
