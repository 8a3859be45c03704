/*
 * Captures what printStackTrace writes by pointing it at an in-memory StringWriter instead of
 * standard error.
 */
package io.lookback.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Throwables {
    /** The text printStackTrace would print, causes included. */
    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
