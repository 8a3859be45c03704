/*
 * Unchecked exception for configuration download failures, including a malformed configuration
 * URL.
 */
package io.lookback.awesome.tester;

public class ConfigurationDownloadException extends RuntimeException {
    public ConfigurationDownloadException(String s) {
        super(s);
    }

    public ConfigurationDownloadException(String s, Throwable ex) {
        super(s, ex);
    }
}
