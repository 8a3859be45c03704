/*
 * A Player with no video behind it: every call is ignored, and it always reports position 0,
 * duration 0 and state PAUSED.
 */
package io.lookback.sdk.ui.preview;

/**
 * Stands in for a video whose file does not exist: always paused at 0 with duration 0.
 */
public class DummyPlayer implements Player {

    @Override
    public void play() {
    }

    @Override
    public void pause() {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(int position) {
    }

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        // With duration 0, CompoundPlayer's max takes the other video's length, and
        // CompoundPlayer.play never starts this one, because no position is below 0.
        return 0;
    }

    @Override
    public PlaybackState playbackState() {
        return PlaybackState.PAUSED;
    }

    @Override
    public void addStateListener(Runnable listener) {
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
    }

    @Override
    public void suspend() {
    }

    @Override
    public void resume() {
    }
}
