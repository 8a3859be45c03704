/*
 * Preflight reply with an icon upload URL and a developer message; each stays null when Gson finds
 * no matching key.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

@SuppressWarnings("unused")
public class PreflightResponse extends Printable {
    @SerializedName("iconUploadURL") public String iconUploadURL;
    @SerializedName("developerMessage") public String developerMessage;
}
