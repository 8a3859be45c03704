/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package io.security.support;

public class CryptoException extends RuntimeException {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
