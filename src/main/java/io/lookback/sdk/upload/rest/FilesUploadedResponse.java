/*
 * Reply to the part-uploaded call; Gson fills status from the JSON status key.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

@SuppressWarnings("unused")
public class FilesUploadedResponse extends Printable {
    @SerializedName("status") public String status;
}
