/*
 * Routes the launch by stored credentials. Without credentials it opens InvitationsActivity,
 * otherwise RecordingActivity, in both cases through Android.startActivityAndClearBackStack.
 */
package io.lookback.awesome.ui;

import android.app.Activity;
import android.os.Bundle;

import io.lookback.awesome.app.GlobalAppState;
import io.lookback.sdk.util.Android;

/**
 * Decides which activity to display based on credentials existence.
 */
public class InitialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalAppState.globalAppState().localData().getCredentials() == null) {
            Android.startActivityAndClearBackStack(this, InvitationsActivity.class);
        } else {
            Android.startActivityAndClearBackStack(this, RecordingActivity.class);
        }
    }
}
