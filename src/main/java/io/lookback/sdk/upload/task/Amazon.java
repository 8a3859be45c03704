/*
 * Uploads one byte range of a local file with an HTTP PUT to a given URL, streaming the range from
 * disk and reporting progress on the recording as it goes. uploadFile checks the uploading
 * permission, builds a request body with createRequest and hands it to send, which runs the call
 * synchronously on the caller's thread. The content type is taken from a Content-Type parameter in
 * the URL's query. A recording discarded mid-stream stops the body with DiscardedException, which
 * send only logs; timeouts become RecoverableException and other I/O failures become
 * NetworkException after being reported.
 */
package io.lookback.sdk.upload.task;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.PreviewState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.connectivity.UploadingPermission;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.Non4xxStatusCodeException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URI;

public class Amazon {

    private final UploadingPermission uploadingPermission;
    private final OkHttpClient client;

    public Amazon(UploadingPermission uploadingPermission) {
        this.uploadingPermission = uploadingPermission;
        // One client per Amazon instance, reused for every chunk this object sends.
        this.client = new OkHttpClient();
    }

    /**
     * Closes without failing: a null argument is skipped and an IOException from close is dropped,
     * so it can run in a finally block without hiding the original error.
     */
    final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore exception
            }
        }
    }

    private RequestBody createRequest(
            final Recording recording,
            final String urlString,
            final File file,
            final long chunkStart,
            final long chunkLength) {
        return new RequestBody() {
            @Override
            public long contentLength() {
                // Declared up front as the body length; writeTo copies up to this many bytes.
                return chunkLength;
            }

            @Override
            public MediaType contentType() {
                String type = getContentType(urlString);
                return MediaType.parse(type);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                RandomAccessFile randomAccessFile = null;
                try {
                    long total = 0;
                    byte[] buffer = new byte[16384];
                    randomAccessFile = new RandomAccessFile(file, "r");
                    // Starts reading at the chunk's offset, so each chunk body carries only its
                    // own slice of the file.
                    randomAccessFile.seek(chunkStart);
                    while (true) {
                        long left = chunkLength - total;
                        if (left == 0) {
                            break;
                        }
                        // Reads at most what is left of the chunk; for a 40000-byte chunk the
                        // reads ask for 16384, 16384 and then 7232 bytes.
                        int read = randomAccessFile.read(buffer, 0, (int) Math.min(buffer.length, left));

                        // If the file ends before chunkLength bytes have been read, the loop stops
                        // here with fewer bytes written.
                        if (read == -1) {
                            break;
                        }
                        sink.write(buffer, 0, read);
                        total += read;
                        // Progress is reported once per block just written, with that block's
                        // size.
                        recording.setCurrentFileProgress(read);
                        // Checked after each block so a discard stops the stream within 16 KiB;
                        // the exception is an IOException so it can leave writeTo.
                        if (recording.getPreviewState() == PreviewState.DISCARDED) {
                            throw new DiscardedException();
                        }
                    }
                    Log.v("Uploaded " + total);
                } finally {
                    closeQuietly(randomAccessFile);
                }
            }
        };
    }

    /**
     * Example: a query of "X-Id=1&Content-Type=video%2Fmp4" yields "video/mp4", since URI.getQuery
     * returns the decoded query.
     */
    static String getContentType(String urlString) {
        String query = URI.create(urlString).getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("Content-Type=")) {
                    return param.substring("Content-Type=".length());
                }
            }
            // Empty string when there is no query or no Content-Type parameter.
            return "";
        }
        return "";
    }

    private void send(RequestBody requestBody, String urlString) throws RecoverableException {
        try {
            Request request = new Request.Builder()
                    .url(urlString)
                    .put(requestBody)
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Log.e("Sending chunk failed with " + response.code() + " from " + urlString);
                throw new Non4xxStatusCodeException(response.code());
            }
        } catch (DiscardedException e) {
            Log.i("Recording discarded.");
        } catch (SocketTimeoutException e) {
            Log.w("Encountered timeout while uploading to " + urlString);
            throw new RecoverableException("No internet connection.", e);
        } catch (IOException e) {
            Log.e("Upload to " + urlString + " encountered error " + e);
            GlobalState.globalState().crashReporter().reportThrowable(e);
            throw new NetworkException(e);
        }
    }

    public void uploadFile(
            Recording recording,
            String urlString, File file,
            long chunkStart,
            long chunkLength)
            throws RecoverableException {
        // The permission check runs before the request body is built or sent.
        uploadingPermission.assertUploadingAllowed();
        send(createRequest(recording, urlString, file, chunkStart, chunkLength), urlString);
    }

    /**
     * Subclasses IOException because RequestBody.writeTo may only throw IOException; send catches
     * it before the general IOException handler.
     */
    static class DiscardedException extends IOException
    {

    }
}
