/*
 * Body for the icon-uploaded call: team token, a prerendered flag and the icon modification
 * timestamp.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class IconUploadedRequest extends GenericRequest {
    @SerializedName("isPrerendered") public boolean isPrerendered;
    @SerializedName("iconModificationTimestamp") public long iconModificationTimestamp;
}
