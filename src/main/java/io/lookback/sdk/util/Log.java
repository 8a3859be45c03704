/*
 * Forwards each level's line to one replaceable Logger held in a volatile static, so a logger set
 * on one thread is used by calls from all other threads.
 */
package io.lookback.sdk.util;

/**
 * Static front of the current Logger. Until with() is called, and after with(null), lines go to
 * android.util.Log.
 */
public class Log {
    private static volatile Logger logger = new AndroidLogger();

    public static void with(Logger newLogger) {
        // Null restores a fresh AndroidLogger, which starts enabled.
        logger = newLogger != null ? newLogger : new AndroidLogger();
    }

    /**
     * Gives callers the current Logger, for example to enable or disable it.
     */
    public static Logger getLogger() {
        return logger;
    }

    public static void v(String message) {
        logger.v(message);
    }

    public static void i(String message) {
        logger.i(message);
    }

    public static void w(String message) {
        logger.w(message);
    }

    public static void e(String message) {
        logger.e(message);
    }

    /**
     * Writes to android.util.Log under one fixed tag; disable turns every level into a no-op until
     * enable is called.
     */
    private static class AndroidLogger implements Logger {
        private static final String TAG = "Lookback";
        /**
         * Volatile, so enable or disable called on one thread takes effect for logging on other
         * threads.
         */
        private volatile boolean enabled = true;

        @Override public void v(String message) {
            if (enabled) android.util.Log.v(TAG, message);
        }

        @Override public void i(String message) {
            if (enabled) android.util.Log.i(TAG, message);
        }

        @Override public void w(String message) {
            if (enabled) android.util.Log.w(TAG, message);
        }

        @Override public void e(String message) {
            if (enabled) android.util.Log.e(TAG, message);
        }

        @Override public void enable() {
            enabled = true;
        }

        @Override public void disable() {
            enabled = false;
        }
    }
}
