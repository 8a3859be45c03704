/*
 * Body for prepare-uploads: group identifiers, a sequence number and the SDK version.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PrepareUploadsRequest extends GenericGroupRequest {
    @SerializedName("sequence") public int sequence;
    @SerializedName("sdk_version") public String sdkVersion;
}
