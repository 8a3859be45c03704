package io.lookback.awesome.tester;

import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class ConfigurationDownloader {
    private static String convertStreamToString(InputStream is) {
        // The \A delimiter makes the whole stream a single token. An empty stream yields an empty
        // string.
        Scanner scanner = new Scanner(is).useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * URL where configuration is downloaded from is described in auth token.
     * Configuration contains information about endpoint where data is going to be
     * downloaded and other relevant parameters needed to open the app.
     *
     * @param url URL where configuration is going to be downloaded from.
     * @return Configuration that is described in downloaded JSON data.
     */
    public static Configuration downloadConfiguration(String url) {
        // A malformed URL throws ConfigurationDownloadException from the Downloader constructor,
        // before any connection exists.
        Downloader downloader = null;
        try {
            downloader = new Downloader(url);

            InputStream is = downloader.openInputStream();
            String data = fetchDataAsString(is);
            return new Gson().fromJson(data, Configuration.class);
        } catch (IOException e) {
            // Failure on connection.
            throw new ConfigurationDownloadException("Server connection error.", e);
        } catch (JsonSyntaxException e) {
            // JSON parsing error.
            throw new ConfigurationDownloadException("Server response corrupted.", e);
        } catch (DownloaderException e) {
            // Bad response from server.
            throw new ConfigurationDownloadException(e.getMessage(), e);
        } finally {
            // Runs on every path, including a successful return, so the connection is released
            // once the body has been read.
            if (downloader != null) {
                downloader.close();
            }
        }
    }

    private static String fetchDataAsString(InputStream is) throws IOException {
        String data = convertStreamToString(is);
        is.close();
        return data;
    }
}
