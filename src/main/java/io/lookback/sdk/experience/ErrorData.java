/*
 * Tracks a recording's last error and when to retry it; Gson stores the fields as message,
 * nextResume and resumeDelay. A recoverable error grows the delay exponentially, while a fatal one
 * sets nextRetry to Long.MAX_VALUE, and hasFatalError and hasRecoverableError tell the two apart
 * by that value. setTime must be called before any method that reads the clock.
 */
package io.lookback.sdk.experience;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Time;

public class ErrorData {
    private static final long FIRST_DELAY_IN_MILLIS = 30 * 1000L; //30 seconds
    private static final long MAX_DELAY_IN_MILLIS = 30 * 60 * 1000L; //30 minutes
    private static final int SECOND = 1000;

    @SerializedName("message")
    private String message = null;
    @SerializedName("nextResume")
    private long nextRetry;
    @SerializedName("resumeDelay")
    private long retryDelay;
    private Time time;

    /**
     * Starts at 30 s and doubles, capped at 30 min: 0 gives 30000, 30000 gives 60000, and 960000
     * gives 1920000, which is capped to 1800000.
     */
    private static long exponentialBackOff(long lastDelayInMillis) {
        long nextDelay = lastDelayInMillis == 0 ? FIRST_DELAY_IN_MILLIS : 2 * lastDelayInMillis;
        return MAX_DELAY_IN_MILLIS >= nextDelay ? nextDelay : MAX_DELAY_IN_MILLIS;
    }

    /**
     * nextRetry is left unchanged, but with no message getNextRetryTime returns the current time
     * instead.
     */
    public void clearError() {
        message = null;
        retryDelay = 0;
    }

    public String getMessage() {
        return message;
    }

    public long getNextRetryTime() {
        return hasError() ? nextRetry : time.now();
    }

    public boolean hasError() {
        return message != null;
    }

    public boolean hasFatalError() {
        return hasError() && nextRetry == Long.MAX_VALUE;
    }

    public boolean hasRecoverableError() {
        return hasError() && nextRetry != Long.MAX_VALUE;
    }

    public void resetRetryTime() {
        retryDelay = 0;
        nextRetry = time.now();
    }

    public void setError(final String message, boolean recoverable) {
        this.message = message;

        if (recoverable) {
            // Every further recoverable error doubles the previous delay, so repeated failures
            // back off until clearError or resetRetryTime sets it back to 0.
            retryDelay = exponentialBackOff(retryDelay);
            nextRetry = time.now() + retryDelay;
        } else {
            retryDelay = 0;
            nextRetry = Long.MAX_VALUE;
        }
    }

    public void setTime(Time time) {
        this.time = time;
    }

    /**
     * Whole seconds, rounded down: with 45500 ms left it returns 45, and once the time has passed
     * it returns 0.
     */
    public long tillNextRetry() {
        long now = time.now();
        return now < nextRetry ? (nextRetry - now) / SECOND : 0L;
    }

}
