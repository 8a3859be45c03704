package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for groupReview; publish defaults to false, and metadata stays null until assigned.
 */
@SuppressWarnings("unused")
public class GroupReviewRequest extends GenericGroupRequest {

    @c(a = "publish") public boolean publish;

    @c(a = "metadata") public Metadata metadata;

    public static class Metadata {
        @c(a = "experience_name") public String experience_name;
        @c(a = "user_name") public String userName;
        @c(a = "description") public String description;
        @c(a = "test_id") public String testId;
        @c(a = "project_id") public String projectId;
    }
}
