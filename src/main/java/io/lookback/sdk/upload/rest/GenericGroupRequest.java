/*
 * Base for group-scoped request bodies, adding group_id to the inherited team_token.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

public class GenericGroupRequest extends GenericRequest {
    @SerializedName("group_id") public String groupId;
}
