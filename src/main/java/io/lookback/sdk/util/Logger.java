package io.lookback.sdk.util;

/**
 * Destination of the library's log lines. A disabled logger drops every line until enabled again.
 */
public interface Logger {
    void v(String message);

    void i(String message);

    void w(String message);

    void e(String message);

    void enable();

    void disable();
}
