/*
 * Downloads the whole response body of a URL into a byte array through Downloader, turns network
 * and response failures into DownloaderException, and closes the connection in a finally block.
 */
package io.lookback.awesome.tester;

import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BytesDownloader {
    public static byte[] downloadBytes(String url) throws DownloaderException {
        Downloader downloader = null;
        try {
            downloader = new Downloader(url);

            InputStream is = downloader.openInputStream();
            return fetchDataAsBytes(is);
        } catch (IOException e) {
            throw new DownloaderException("Server connection error.", e);
        } catch (JsonSyntaxException e) {
            throw new DownloaderException("Server response corrupted.", e);
        } catch (DownloaderException e) {
            // A DownloaderException from openInputStream is wrapped again with the same message.
            throw new DownloaderException(e.getMessage(), e);
        } finally {
            // This is null when the Downloader constructor rejected the URL, which throws the
            // unchecked ConfigurationDownloadException before any connection exists.
            if (downloader != null) {
                downloader.close();
            }
        }
    }

    /**
     * Reads in 8192-byte chunks until read returns -1, then closes the stream; an empty body gives
     * an empty array.
     */
    private static byte[] fetchDataAsBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[8192];

        int bytesRead = 0;
        while ((bytesRead = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {
            baos.write(byteBuffer, 0, bytesRead);
        }
        baos.flush();
        is.close();

        return baos.toByteArray();
    }
}
