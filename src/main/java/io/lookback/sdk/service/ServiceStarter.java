/*
 * Starts the background service and also binds to it through a connection whose callbacks do
 * nothing.
 */
package io.lookback.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ServiceStarter implements ServiceConnection {

    /** Starts the {@link io.lookback.sdk.service.BackgroundService BackgroundService} and binds to it
     * (Context#BIND_AUTO_CREATE) */
    public static void startBackgroundService(Context context) {
        // Starting, not just binding, makes the service run onStartCommand, which launches its
        // worker thread.
        context.startService(new Intent(context, BackgroundService.class));
        context.bindService(new Intent(context, BackgroundService.class), new ServiceStarter(), Context.BIND_AUTO_CREATE);
    }

    /**
     * The service returns a plain Binder with no interface, so there is nothing to use here.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
