package io.lookback.sdk.ui.preview;

/**
 * One video. Positions and durations are in milliseconds. State listeners run on the main thread
 * whenever the playback state changes.
 */
public interface Player {
    void play();

    void pause();

    boolean isPlaying();

    void seekTo(int position);

    int getPosition();

    int getDuration();

    PlaybackState playbackState();

    void addStateListener(Runnable listener);

    void setErrorListener(ErrorListener listener);

    /** Releases the video while the screen is away. */
    void suspend();

    /** Opens the video again at the position it was suspended at. */
    void resume();
}
