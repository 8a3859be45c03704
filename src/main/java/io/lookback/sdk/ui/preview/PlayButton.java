/*
 * Toggles the CompoundPlayer on click, and redraws its icon and enabled state after each state
 * change of the player.
 */
package io.lookback.sdk.ui.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Plays or pauses the player; shows the pause icon while playing. Disabled while the player
 * prepares or has failed.
 */
public class PlayButton extends ImageButton {

    CompoundPlayer player;

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // isPlaying is true while either video plays, so one click pauses both.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
    }

    public void setPlayer(CompoundPlayer player) {
        this.player = player;
        // CompoundPlayer registers this listener on both videos, so it runs after a state change
        // of either one.
        player.addStateListener(new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        });
        updateUi();
    }

    void updateUi() {
        PlaybackState state = player.playbackState();
        // PREPARING and ERROR disable the button, so no click reaches a player that is still
        // opening or has failed.
        setEnabled(state == PlaybackState.PAUSED || state == PlaybackState.PLAYING);
        setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
