package io.lookback.sdk.service;

import android.app.Service;

/** A thread that processes {@link io.lookback.sdk.service.BackgroundServiceTasks.Task Task} objects and calls the
 * appropriate methods in {@link Service Service}. */
public class BackgroundThread extends Thread {

    private final BackgroundServiceTasks tasks;
    private final Service service;

    public BackgroundThread(final BackgroundServiceTasks tasks, final Service service) {
        this.tasks = tasks;
        this.service = service;
    }

    @Override
    public void run() {
        BackgroundServiceTasks.Task task = tasks.take();
        // The loop ends at the first null, which take returns for the queued stop marker and for
        // an interrupted wait.
        while (task != null) {
            task.execute(service);
            task = tasks.take();
        }
    }
}
