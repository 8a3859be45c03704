/*
 * Root request body carrying team_token; each request class in this package extends it.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

public class GenericRequest extends Printable {
    @SerializedName("team_token") public String teamToken;
}
