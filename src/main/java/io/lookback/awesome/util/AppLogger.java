package io.lookback.awesome.util;

import android.content.Context;

import io.lookback.sdk.util.Logger;

/**
 * Writes to android.util.Log under the app's package name while enabled; disabled, it drops
 * every message.
 */
public class AppLogger implements Logger {
    private final String tag;
    private volatile boolean enabled = true;

    public AppLogger(Context context) {
        tag = context.getPackageName();
    }

    @Override
    public void v(String message) {
        if (enabled) {
            android.util.Log.v(tag, message);
        }
    }

    @Override
    public void i(String message) {
        if (enabled) {
            android.util.Log.i(tag, message);
        }
    }

    @Override
    public void w(String message) {
        if (enabled) {
            android.util.Log.w(tag, message);
        }
    }

    @Override
    public void e(String message) {
        if (enabled) {
            android.util.Log.e(tag, message);
        }
    }

    @Override
    public void enable() {
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
    }
}
