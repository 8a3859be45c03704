package io.lookback.awesome.app;

import android.app.Application;

/**
 * Initializes global state when the process starts, before any activity runs.
 */
public class LookbackApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Make sure the Awesome mode is always initialised
        GlobalAppState.init(getApplicationContext());
    }
}
