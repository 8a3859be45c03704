/*
 * Session details taken from a prepare-uploads reply: recording token, session URL and a name that
 * defaults to Recording.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

public class SessionData extends Printable {
    @SerializedName("recordingToken")
    public String recordingToken;
    @SerializedName("sessionUrl")
    public String sessionUrl;
    @SerializedName("sessionName")
    public String sessionName = "Recording";

    public SessionData(){};
    /**
     * Copy constructor; each field is copied as is, so a null source name stays null. The source
     * must be non-null.
     */
    public SessionData(SessionData sessionData) {
        this.recordingToken = sessionData.recordingToken;
        this.sessionUrl = sessionData.sessionUrl;
        this.sessionName = sessionData.sessionName;
    }
}
