/*
 * Contract for sending breadcrumbs, throwables and event strings to crash reporting.
 */
package io.lookback.sdk.util.crash;

public interface CrashReporter {
	public void leaveBreadcrumb(String breadcrumb);
    public void reportThrowable(Throwable throwable);
    public void reportEvent(String event);
}
