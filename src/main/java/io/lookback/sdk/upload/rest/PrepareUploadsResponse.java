package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

@SuppressWarnings({"UnusedDeclaration", "RedundantSuppression"})
public class PrepareUploadsResponse extends UploadUrls {
    @c(a = "recording_token") public String recordingToken;
    @c(a = "session_name") public String sessionName;
    @c(a = "session_url") public String sessionUrl;

    // Copies only the session fields. A null sessionName replaces the "Recording" default in
    // SessionData.
    public SessionData toSessionData() {
        SessionData data = new SessionData();
        data.recordingToken = recordingToken;
        data.sessionUrl = sessionUrl;
        data.sessionName = sessionName;
        return data;
    }
}
