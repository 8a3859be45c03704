/*
 * Unchecked exception for invitation links that cannot be parsed or verified.
 */
package io.lookback.awesome.tester;

public class MalformedInvitationUrlException extends RuntimeException {
    public MalformedInvitationUrlException(String s) {
        super(s);
    }

    public MalformedInvitationUrlException(String s, Throwable e) {
        super(s, e);
    }
}
