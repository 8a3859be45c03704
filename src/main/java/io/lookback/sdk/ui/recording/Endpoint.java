/*
 * Supplies the token, user email and upload address for a recording.
 */
package io.lookback.sdk.ui.recording;

public interface Endpoint {
    String getToken();
    String getUserEmail();
    String getUploadApiUrl();
}
