package io.lookback.sdk.experience;

/**
 * The user's choice on the preview screen: undecided, upload, or throw away.
 */
public enum PreviewState {
    DRAFT,
    ACCEPTED,
    DISCARDED
}
