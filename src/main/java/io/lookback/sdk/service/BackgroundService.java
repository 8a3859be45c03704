/*
 * Runs a worker thread that executes tasks queued in the shared BackgroundServiceTasks, so other
 * code can move this service into or out of the foreground; destroying the service queues the
 * marker that ends that thread.
 */
package io.lookback.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.lookback.sdk.app.GlobalState;

public class BackgroundService extends Service {
    private BackgroundServiceTasks tasks;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        tasks.stopBackgroundThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        tasks = GlobalState.globalState().backgroundServiceTasks();
        new BackgroundThread(tasks, this).start();
        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and starts a fresh worker thread.
        return Service.START_STICKY;
    }
}
