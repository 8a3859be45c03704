package io.lookback.sdk.service;

import android.app.Service;

import io.lookback.sdk.R;
import io.lookback.sdk.util.Notifications;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A thread-safe queue of tasks for stuff the background service needs to do */
public class BackgroundServiceTasks {

    /**
     * Unbounded, so add never blocks the caller; tasks run in the order queued.
     */
    private final BlockingQueue<Task> tasks = new LinkedBlockingQueue<>();

    public interface Task {
        void execute(Service s);
    }

    public void startForeground() {
        tasks.add(new Task() {
            @Override
            public void execute(Service s) {
                // Runs on the background thread with the service that thread was given.
                s.startForeground(
                        -65535,
                        Notifications.createRecordingNotification("Recording now...", "Tap to stop recording", R.drawable.lookback_notification_icon, s));
            }
        });
    }

    /** The stop marker; the queue takes no null, so take hands this one out as null. */
    private static final Task STOP = new Task() {
        @Override
        public void execute(Service s) {
        }
    };

    /** The background thread can only be stopped with this method */
    public void stopBackgroundThread() {
        // The worker loop exits when take returns null for the marker.
        tasks.add(STOP);
    }

    public void stopForeground() {
        tasks.add(new Task() {
            @Override
            public void execute(Service s) {
                s.stopForeground(true);
            }
        });
    }

    public Task take() {
        try {
            Task task = tasks.take();
            return task == STOP ? null : task;
        } catch (InterruptedException e) {
            // An interrupted wait also returns null, so an interrupt stops the worker too.
            return null;
        }
    }
}
