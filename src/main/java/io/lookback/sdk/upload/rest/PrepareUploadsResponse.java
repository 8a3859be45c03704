/*
 * Prepare-uploads reply: the per-file URLs inherited from UploadUrls, plus the recording token and
 * the session name and URL.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"UnusedDeclaration", "RedundantSuppression"})
public class PrepareUploadsResponse extends UploadUrls {
    @SerializedName("recording_token") public String recordingToken;
    @SerializedName("session_name") public String sessionName;
    @SerializedName("session_url") public String sessionUrl;

    // Copies the three session fields into a new SessionData. The reply's name replaces the
    // default Recording name, even when the reply's name is null.
    public SessionData toSessionData() {
        SessionData data = new SessionData();
        data.recordingToken = recordingToken;
        data.sessionUrl = sessionUrl;
        data.sessionName = sessionName;
        return data;
    }
}
