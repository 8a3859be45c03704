package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Base for every request tied to a session group; it adds the group id to the team token.
 */
public class GenericGroupRequest extends GenericRequest {
    @c(a = "group_id") public String groupId;
}
