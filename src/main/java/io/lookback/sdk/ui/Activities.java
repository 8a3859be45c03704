/*
 * Holds the pair of activity classes used as the main and preview screens, with a factory for the
 * SDK's own recording and preview activities; callers may pass their own classes instead.
 */
package io.lookback.sdk.ui;

import android.app.Activity;

import io.lookback.sdk.ui.preview.PreviewActivity;
import io.lookback.sdk.ui.recording.RecordingActivity;

public class Activities {

    public final Class<? extends Activity> mainScreen;
    public final Class<? extends Activity> previewScreen;

    /**
     * No checks are made; the fields are final, so a pair is fixed once built.
     */
    public Activities(Class<? extends Activity> mainScreen, Class<? extends Activity> previewScreen) {
        this.mainScreen = mainScreen;
        this.previewScreen = previewScreen;
    }

    /** The activities the SDK itself provides for the main and preview screens. */
    public static Activities sdkActivities() {
        return new Activities(RecordingActivity.class, PreviewActivity.class);
    }
}
