/*
 * Writes each log message for one recording to two places: a line in the recording's session-trace
 * file and the app-wide Log. createTraceCollector opens the file. Each level method formats and
 * flushes a file line through log, then makes the matching Log call with the recording id as a
 * prefix. stop closes the file writer, which ends file output.
 */
package io.lookback.sdk.record.trace;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.util.Log;
import io.lookback.sdk.util.Throwables;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TraceCollector implements Component, Trace {

    private final Recording recording;
    private final PrintWriter writer;


    public TraceCollector(final Recording recording,
                          final PrintWriter writer) {
        this.recording = recording;
        this.writer = writer;
    }


    /**
     * Opens a PrintWriter on the recording's SESSION_TRACE file; a FileNotFoundException becomes a
     * ComponentException that keeps it as the cause.
     */
    public static TraceCollector createTraceCollector(final Recording recording)
            throws ComponentException {
        try {
            final PrintWriter writer = new PrintWriter(recording.getFile(FileType.SESSION_TRACE));
            return new TraceCollector(recording, writer);
        } catch (final FileNotFoundException e) {
            throw new ComponentException("Couldn't create trace file.", e);
        }
    }


    /**
     * Each line is the level, the timestamp and then the message, in the form "W " + "yyyy.MM.dd
     * H:mm:ss " + text. Flushing after every line keeps the file current even if stop is never
     * reached.
     */
    private void log(final String level, final String message) {
        writer.println(level + timestamp() + message);
        writer.flush();
    }


    /**
     * Only Log output gets this prefix; for example, id 7 and "ok" give "[recording:7] ok", while
     * the file line has just "ok".
     */
    private String prefixMessage(final String message) {
        return "[recording:" + recording.getId() + "] " + message;
    }


    private static String timestamp() {
        // A new formatter per call keeps one SimpleDateFormat from being shared across threads,
        // since that class is not thread-safe. H is the 24-hour clock.
        return new SimpleDateFormat("yyyy.MM.dd H:mm:ss ").format(new Date());
    }


    @Override
    public void e(final String message) {
        log("E ", message);
        Log.e(prefixMessage(message));
    }


    /**
     * Not part of Trace: appends ": " and the exception's stack trace, then logs through e(String)
     * so that both outputs receive it.
     */
    public void e(final String message, final Exception e) {
        e(message + ": " + Throwables.stackTraceToString(e));
    }


    @Override
    public void e(final Throwable throwable) {
        // Logs the full stack-trace text as an error message.
        e(Throwables.stackTraceToString(throwable));
    }


    @Override
    public void i(final String message) {
        log("I ", message);
        Log.i(prefixMessage(message));
    }


    @Override
    public void stop() {
        // Later log calls no longer reach the file; PrintWriter records write errors internally
        // rather than throwing them.
        writer.close();
    }


    @Override
    public void v(final String message) {
        log("V ", message);
        Log.v(prefixMessage(message));
    }


    @Override
    public void w(final String message) {
        log("W ", message);
        Log.w(prefixMessage(message));
    }

}
