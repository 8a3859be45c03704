/*
 * Displays the pair's current position. It has no listener of its own, so whoever holds it must
 * call updateUi to refresh the text.
 */
package io.lookback.sdk.ui.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the player's position as minutes:seconds; updateUi refreshes it.
 */
public class PositionView extends TextView {

    CompoundPlayer player;

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Truncates to whole seconds: 75500 ms gives 75 s, shown as 1:15. Minutes are not capped at
     * 59, so 3600000 ms gives 60:00.
     */
    static String formatTime(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public void setPlayer(CompoundPlayer player) {
        this.player = player;
        updateUi();
    }

    public void updateUi() {
        setText(formatTime(player.getPosition()));
    }
}
