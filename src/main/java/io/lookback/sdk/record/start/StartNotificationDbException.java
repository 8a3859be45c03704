/*
 * Checked exception reporting a failed start-notification database operation.
 */
package io.lookback.sdk.record.start;

public class StartNotificationDbException extends Exception {

    public StartNotificationDbException(final String message) {
        super(message);
    }

}
