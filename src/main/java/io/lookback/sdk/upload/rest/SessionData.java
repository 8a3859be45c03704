package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.util.Printable;

public class SessionData extends Printable {
    @c(a = "recordingToken")
    public String recordingToken;
    @c(a = "sessionUrl")
    public String sessionUrl;
    @c(a = "sessionName")
    public String sessionName = "Recording";

    public SessionData(){};
    /**
     * Copies all three fields, so a null name replaces the default. A null argument throws
     * NullPointerException.
     */
    public SessionData(SessionData sessionData) {
        this.recordingToken = sessionData.recordingToken;
        this.sessionUrl = sessionData.sessionUrl;
        this.sessionName = sessionData.sessionName;
    }
}
