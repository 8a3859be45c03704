/*
 * Body for the group review call: the inherited team and group identifiers, a publish flag, and a
 * nested object sent under the metadata key.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class GroupReviewRequest extends GenericGroupRequest {

    @SerializedName("publish") public boolean publish;

    @SerializedName("metadata") public Metadata metadata;

    public static class Metadata {
        /**
         * The annotation, not the Java field name, sets the experience_name key.
         */
        @SerializedName("experience_name") public String experience_name;
        @SerializedName("user_name") public String userName;
        @SerializedName("description") public String description;
        @SerializedName("test_id") public String testId;
        @SerializedName("project_id") public String projectId;
    }
}
