/*
 * Same fields as FilesUploadedRequest: group identifiers, a sequence number and a recording token.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class UploadedRequest extends GenericGroupRequest {

    @SerializedName("sequence") public int sequence;
    @SerializedName("recording_token") public String recordingToken;
}
