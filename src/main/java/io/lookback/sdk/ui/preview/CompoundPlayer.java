package io.lookback.sdk.ui.preview;

/**
 * Two videos kept in step: every call goes to both. The pair is as long as the longer video; the
 * shorter one stays at its end until a seek takes the pair back before it.
 */
public class CompoundPlayer implements Player {

    private final Player first;
    private final Player second;

    public CompoundPlayer(Player first, Player second) {
        this.first = first;
        this.second = second;
    }

    /** Starts both from the current position, or from the start when the pair is at its end. */
    @Override
    public void play() {
        int position = getPosition();
        if (position >= getDuration()) {
            position = 0;
            seekTo(position);
        }
        if (position < first.getDuration()) first.play();
        if (position < second.getDuration()) second.play();
    }

    @Override
    public void pause() {
        first.pause();
        second.pause();
    }

    @Override
    public boolean isPlaying() {
        return first.isPlaying() || second.isPlaying();
    }

    @Override
    public void seekTo(int position) {
        first.seekTo(Math.min(position, first.getDuration()));
        second.seekTo(Math.min(position, second.getDuration()));
    }

    @Override
    public int getPosition() {
        return Math.max(first.getPosition(), second.getPosition());
    }

    @Override
    public int getDuration() {
        return Math.max(first.getDuration(), second.getDuration());
    }

    /** ERROR or PREPARING when either is; PLAYING while either plays. */
    @Override
    public PlaybackState playbackState() {
        PlaybackState a = first.playbackState();
        PlaybackState b = second.playbackState();
        for (PlaybackState s : new PlaybackState[]{PlaybackState.ERROR, PlaybackState.PREPARING, PlaybackState.PLAYING}) {
            if (a == s || b == s) return s;
        }
        return PlaybackState.PAUSED;
    }

    @Override
    public void addStateListener(Runnable listener) {
        first.addStateListener(listener);
        second.addStateListener(listener);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        first.setErrorListener(listener);
        second.setErrorListener(listener);
    }

    @Override
    public void suspend() {
        first.suspend();
        second.suspend();
    }

    @Override
    public void resume() {
        first.resume();
        second.resume();
    }
}
