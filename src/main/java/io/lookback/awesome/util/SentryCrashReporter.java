package io.lookback.awesome.util;

import android.content.Context;

import io.lookback.sdk.util.crash.CrashReporter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the crash reporting service, which cannot be reached from here: it keeps the
 * latest breadcrumbs and writes each report, with those breadcrumbs, to android.util.Log instead
 * of sending it.
 */
public class SentryCrashReporter implements CrashReporter {
    private static final int MAX_BREADCRUMBS = 100;

    private final String tag;
    private final Deque<String> breadcrumbs = new ArrayDeque<String>();

    private SentryCrashReporter(String tag) {
        this.tag = tag;
    }

    public static SentryCrashReporter createSentryCrashReporter(Context context) {
        return new SentryCrashReporter(context.getPackageName());
    }

    @Override
    public synchronized void leaveBreadcrumb(String breadcrumb) {
        if (breadcrumbs.size() == MAX_BREADCRUMBS) {
            breadcrumbs.removeFirst();
        }
        breadcrumbs.addLast(breadcrumb);
    }

    @Override
    public synchronized void reportThrowable(Throwable throwable) {
        android.util.Log.e(tag, "Crash report: " + android.util.Log.getStackTraceString(throwable) + breadcrumbsText());
    }

    @Override
    public synchronized void reportEvent(String event) {
        android.util.Log.e(tag, "Crash report: " + event + breadcrumbsText());
    }

    private String breadcrumbsText() {
        final StringBuilder text = new StringBuilder("\nBreadcrumbs:");
        for (String breadcrumb : breadcrumbs) {
            text.append("\n  ").append(breadcrumb);
        }
        return text.toString();
    }
}
