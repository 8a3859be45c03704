/*
 * Body for the group submit call: group identifiers plus a publish flag.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GroupSubmitRequest extends GenericGroupRequest {

    @SerializedName("publish") public boolean publish;
}
