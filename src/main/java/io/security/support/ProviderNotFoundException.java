/*
 * Unchecked exception, with or without a message, for a security provider that cannot be obtained.
 */
package io.security.support;

public class ProviderNotFoundException extends RuntimeException {
    public ProviderNotFoundException() {
    }

    public ProviderNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
