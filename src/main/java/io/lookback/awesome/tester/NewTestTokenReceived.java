package io.lookback.awesome.tester;

/**
 * Event that is emitted to app's eventbus each time app receives new test
 * token from PlayStore download invitation.
 */
public class NewTestTokenReceived {
}
