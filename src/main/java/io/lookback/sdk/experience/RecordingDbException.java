package io.lookback.sdk.experience;

/**
 * Unchecked, so callers catch it only where they can handle a missing or unstored recording.
 */
public class RecordingDbException extends RuntimeException {
    public RecordingDbException(String message) {
        super(message);
    }
}
