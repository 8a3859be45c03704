/*
 * Implements each CrashReporter call with an empty body, discarding every breadcrumb, throwable
 * and event.
 */
package io.lookback.sdk.util.crash;

public class DummyCrashReporter implements CrashReporter {
    @Override
    public void leaveBreadcrumb(String breadcrumb) {

    }

    @Override
    public void reportThrowable(Throwable throwable) {

    }

    @Override
    public void reportEvent(String event) {

    }
}
