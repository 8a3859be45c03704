/*
 * A text view whose hint follows the stored face and voice recording flags. It registers a
 * settings listener when created and removes it when detached, and each change re-picks one of
 * four string resources.
 */
package io.lookback.sdk.ui.recording;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import io.lookback.sdk.R;
import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.ui.StoredSettings;

public class HintText extends TextView {
    private final StoredSettings storedSettings = GlobalState.globalState().settings();
    /**
     * The same Runnable instance is kept so that exactly this listener can be unregistered.
     */
    private final Runnable listener;

    public HintText(Context context, AttributeSet attrs) {
        super(context, attrs);

        listener = new Runnable() {
            @Override
            public void run() {
                updateUi();
            }
        };
        storedSettings.registerListener(listener);
    }

    /** Detached when its screen is destroyed; the settings then no longer hold this view. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        storedSettings.unregisterListener(listener);
    }

    private int textId() {
        // Example: face on and voice off selects the "screen and face without voice" string; both
        // off selects "screen only".
        final boolean recordFaceOn = storedSettings.isRecordFaceOn();
        final boolean recordVoiceOn = storedSettings.isRecordVoiceOn();
        if (recordFaceOn) {
            return recordVoiceOn ? R.string.lookback_record_screen_face_and_voice : R.string.lookback_record_screen_and_face_without_voice;
        } else {
            return recordVoiceOn ? R.string.lookback_record_screen_and_voice : R.string.lookback_record_screen_only;
        }
    }

    public void updateUi() {
        setText(textId());
    }
}
