/*
 * On a boot broadcast, initialises global app state and then starts the background service.
 */
package io.lookback.awesome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.lookback.awesome.app.GlobalAppState;
import io.lookback.sdk.service.BackgroundService;

/**
 * Receives boot completed messages from Android OS and starts
 * BackgroundService.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs before the service is started, so that global state is ready when the service
        // begins.
        GlobalAppState.init(context);

        context.startService(new Intent(context, BackgroundService.class));
    }
}
