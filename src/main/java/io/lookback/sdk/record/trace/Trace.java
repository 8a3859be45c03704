package io.lookback.sdk.record.trace;

/**
 * Logging methods named by level letter: e error, i info, v verbose, w warning. Each call records
 * one message.
 */
public interface Trace {

    /**
     * Logs an error message.
     *
     * @param message Message to log.
     */
    void e(final String message);

    /**
     * Logs an error message and its stacktrace.
     *
     * @param throwable Throwable to log.
     */
    void e(final Throwable throwable);

    /**
     * Logs an info message.
     *
     * @param message Message to log.
     */
    void i(final String message);

    /**
     * Logs a verbose message.
     *
     * @param message Message to log.
     */
    void v(final String message);

    /**
     * Logs a warning message.
     *
     * @param message Message to log.
     */
    void w(final String message);

}
