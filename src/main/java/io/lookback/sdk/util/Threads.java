package io.lookback.sdk.util;

import android.os.Handler;
import android.os.HandlerThread;

public class Threads {
    /** Starts a new looper thread with the given name and returns a Handler posting to it. */
    public static Handler handler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
