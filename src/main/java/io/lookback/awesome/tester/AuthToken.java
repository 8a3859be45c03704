/*
 * Fields taken from an invitation token; the token counts as valid whenever a configuration URL is
 * present.
 */
package io.lookback.awesome.tester;

public class AuthToken {
    public String configurationUrl;
    public String testerEmail;

    public boolean isValid() {
        return configurationUrl != null;
    }
}
