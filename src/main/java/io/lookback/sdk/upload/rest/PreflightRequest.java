/*
 * Body for the preflight call: team token, icon modification timestamp and library version string.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class PreflightRequest extends GenericRequest {
    @SerializedName("iconModificationTimestamp") public long iconModificationTimestamp;
    @SerializedName("libraryVersion") public String libraryVersion;
}
