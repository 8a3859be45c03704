/*
 * Wraps a single URL: openInputStream opens an HTTP connection and returns a buffered body stream
 * only on a 200 response, and close disconnects it.
 */
package io.lookback.awesome.tester;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Convenience class that takes care of opening URL connection and
 * returning InputStream, handling all kinds of networking related errors.
 */
public class Downloader {
    /**
     * Parsed once in the constructor, so a bad URL fails before any connection attempt.
     */
    private final URL url;
    /**
     * Set by openInputStream and cleared by close; null means there is nothing to disconnect.
     */
    private HttpURLConnection connection;

    public Downloader(String urlString) {
        url = toUrl(urlString);
    }

    private static BufferedInputStream openStream(HttpURLConnection connection) throws IOException {
        return new BufferedInputStream(connection.getInputStream());
    }

    private static URL toUrl(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            // This exception is unchecked, so callers' IOException and DownloaderException
            // handlers do not catch it.
            throw new ConfigurationDownloadException("Invitation has illegal configuration URL.", e);
        }
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    public InputStream openInputStream() throws DownloaderException {
        try {
            // Precondition: the URL must use http or https, since the connection is cast to
            // HttpURLConnection.
            connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200 is treated as an error, including other 2xx codes such as
            // 204.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new DownloaderException("Server returned error, code=" + connection.getResponseCode());
            } else {
                return openStream(connection);
            }
        } catch (IOException e) {
            // getResponseCode can itself throw IOException, which lands here.
            throw new DownloaderException("Server connection error.", e);
        }
    }

}
