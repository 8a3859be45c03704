/*
 * Request body for the part-uploaded call: group identifiers, a sequence number and the recording
 * token.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class FilesUploadedRequest extends GenericGroupRequest {
    @SerializedName("sequence") public int sequence;
    @SerializedName("recording_token") public String recordingToken;
}
