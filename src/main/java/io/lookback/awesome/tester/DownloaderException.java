package io.lookback.awesome.tester;

/**
 * Checked exception for failed downloads, such as a non-200 response or a connection error.
 */
public class DownloaderException extends Exception {
    public DownloaderException(String message) {
        super(message);
    }

    public DownloaderException(String s, Throwable e) {
        super(s, e);
    }
}
