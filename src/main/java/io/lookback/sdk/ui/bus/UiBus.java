/*
 * Wraps an event bus so that posting, registering and unregistering always run on the main thread.
 * Calls made on the main thread run at once, and calls from other threads are queued on the main
 * looper, so their effect comes later and out of step with the caller.
 */
package io.lookback.sdk.ui.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class UiBus {
    final Bus bus;
    private final Handler uiHandler;
    private final Thread uiThread;

    public UiBus() {
        bus = new Bus();
        final Looper looper = Looper.getMainLooper();
        uiHandler = new Handler(looper);
        uiThread = looper.getThread();
    }

    private void runOnUiThread(final Runnable runnable) {
        // Checking the thread instead of always posting keeps main-thread calls synchronous, so a
        // register followed by a post on the main thread reaches the new subscriber.
        if (Thread.currentThread() == uiThread) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public void post(final Object event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bus.post(event);
            }
        });
    }

    public void register(final Object object) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bus.register(object);
            }
        });
    }

    public void unregister(final Object object) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bus.unregister(object);
            }
        });
    }
}
