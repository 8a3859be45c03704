/*
 * Sets its text to the pair's formatted duration after each state change of the player, skipping
 * any update made while preparing.
 */
package io.lookback.sdk.ui.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the player's duration as minutes:seconds once the player has prepared.
 */
public class DurationView extends TextView {

    public DurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(final CompoundPlayer player) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                // During PREPARING the duration is not known yet, so the old text stays.
                if (player.playbackState() != PlaybackState.PREPARING) {
                    setText(PositionView.formatTime(player.getDuration()));
                }
            }
        };
        player.addStateListener(update);
        // Runs once now, so a player that has already prepared shows its duration straight away.
        update.run();
    }
}
