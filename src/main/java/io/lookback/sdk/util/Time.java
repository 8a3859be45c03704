package io.lookback.sdk.util;

/**
 * The wall clock as an object, so it can be replaced where time matters.
 */
public class Time {
    /** Milliseconds since the epoch. */
    public long now() {
        return System.currentTimeMillis();
    }
}
