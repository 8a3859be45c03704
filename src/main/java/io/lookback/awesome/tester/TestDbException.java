/*
 * Checked TestDb error that extends Throwable directly, so catch (Exception e) does not catch it.
 */
package io.lookback.awesome.tester;

public class TestDbException extends Throwable {
    public TestDbException(String message) {
        super(message);
    }
}
