/*
 * Keeps a seek bar and a CompoundPlayer in step in both directions. setPlayer must run first: it
 * stores the player and attaches both listeners. Player state changes then set the bar's maximum
 * from the duration. updateUi copies the playback position into the bar. User drags seek the
 * player, pausing it during the drag and resuming afterwards only if it had been playing.
 */
package io.lookback.sdk.ui.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VideoSeekBar extends SeekBar {

    /**
     * Set only by setPlayer; the seek listener and updateUi read it, so both need setPlayer to
     * have run first.
     */
    CompoundPlayer player;

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnSeekBarChangeListener createSeekBarChangeListener() {
        return new OnSeekBarChangeListener() {
            // Holds the player's state from the start of a drag, so releasing the thumb resumes
            // playback only if it was playing before.
            private boolean wasPlaying;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the setProgress calls made by updateUi do not seek the
                // player back to where it already is.
                if (fromUser) player.seekTo(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                wasPlaying = player.isPlaying();
                player.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (wasPlaying) player.play();
            }
        };
    }

    public Runnable createStateListener(final CompoundPlayer player) {
        return new Runnable() {
            @Override
            public void run() {
                // The maximum is taken from the duration only once the player has left PREPARING.
                if (player.playbackState() != PlaybackState.PREPARING) {
                    setMax(player.getDuration());
                }
            }
        };
    }

    public void setPlayer(CompoundPlayer player) {
        this.player = player;
        // Each call adds another state listener to the given player; nothing here removes
        // listeners from a previous player.
        player.addStateListener(createStateListener(player));
        setOnSeekBarChangeListener(createSeekBarChangeListener());
    }

    public void updateUi() {
        setProgress(player.getPosition());
    }
}
