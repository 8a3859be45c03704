/*
 * User profile payload whose signup token is always set to an empty string.
 */
package io.lookback.awesome.ddp.rpc;

public class Profile {
    public final String fullname;
    public final String signupToken;

    public Profile(String fullname) {
        this.fullname = fullname;
        this.signupToken = "";
    }
}
