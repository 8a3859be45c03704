package io.lookback.sdk.ui.preview;

public enum PlaybackState {
    /** The video is still being opened; its duration is not known yet. */
    PREPARING,
    PAUSED,
    PLAYING,
    ERROR
}
