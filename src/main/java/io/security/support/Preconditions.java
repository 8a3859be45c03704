/*
 * Static argument checks; each failed check throws IllegalArgumentException with the caller's
 * message, including on null input.
 */
package io.security.support;

public abstract class Preconditions {
    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null)
            throw new IllegalArgumentException(errorMessage);
    }

    public static void checkHasText(String reference, String errorMessage) {
        // Null, empty and whitespace-only strings all fail this check.
        if (!StringUtils.hasText(reference))
            throw new IllegalArgumentException(errorMessage);
    }

    public static void checkArgument(boolean test, String errorMessage) {
        if (!test)
            throw new IllegalArgumentException(errorMessage);
    }

    public static void checkNotEmpty(byte[] reference, String errorMessage) {
        // Emptiness is judged by Bytes.isEmpty.
        if (Bytes.isEmpty(reference))
            throw new IllegalArgumentException(errorMessage);
    }
}
