/*
 * Keeps two tip flags in SharedPreferences, with a copy in fields for fast reads. Both flags
 * default to true, so each tip shows until it is turned off. The setters update the field first
 * and then write to storage.
 */
package io.lookback.sdk.ui.recording;

import android.content.SharedPreferences;

public class TipsPreferences {
    private final SharedPreferences preferences;

    private static final String SHOW_RECORD_BUTTON_TIP = "show_record_button_tip";
    private static final String SHOW_WE_ARE_RECORDING_TIP = "show_we_are_recording";

    /**
     * Read once in the constructor; later reads use these fields and not the stored values.
     */
    private boolean showRecordButtonTip;
    private boolean showWeAreRecording;

    public TipsPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        showRecordButtonTip = preferences.getBoolean(SHOW_RECORD_BUTTON_TIP, true);
        showWeAreRecording = preferences.getBoolean(SHOW_WE_ARE_RECORDING_TIP, true);
    }

    public boolean getShowRecordButtonTip() {
        return showRecordButtonTip;
    }

    public boolean getShowWeAreRecording() {
        return showWeAreRecording;
    }

    public void setShowRecordButtonTip(boolean showRecordButtonTip) {
        this.showRecordButtonTip = showRecordButtonTip;
        // apply() writes in the background, but the field already holds the new value, so getters
        // see it at once.
        preferences.edit().putBoolean(SHOW_RECORD_BUTTON_TIP, showRecordButtonTip).apply();
    }

    public void setShowWeAreRecording(boolean showWeAreRecording) {
        this.showWeAreRecording = showWeAreRecording;
        preferences.edit().putBoolean(SHOW_WE_ARE_RECORDING_TIP, showWeAreRecording).apply();
    }
}
