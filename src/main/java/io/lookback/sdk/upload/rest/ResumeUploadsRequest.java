/*
 * Body for resume-uploads: group identifiers, recording token, sequence number, SDK version and a
 * files_list of strings. The call answers with a fresh UploadUrls set.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class ResumeUploadsRequest extends GenericGroupRequest {
    @SerializedName("recording_token") public String recording_token;
    @SerializedName("sequence") public int sequence;
    @SerializedName("sdk_version") public String sdkVersion;
    @SerializedName("files_list") public List<String> filesList;
}
