package io.lookback.sdk.service;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.record.base.Component;

public class ForegroundHandler implements Component {

    /** Create a handler and adds it to the background thread as a task */
    public static ForegroundHandler startForegroundHandler() {
        // Only queues the task; the service enters the foreground later, on the background thread.
        GlobalState.globalState().backgroundServiceTasks().startForeground();
        return new ForegroundHandler();
    }

    @Override
    public void stop() {
        // Also queued, so it runs after any earlier start task.
        GlobalState.globalState().backgroundServiceTasks().stopForeground();
    }
}
