/*
 * Body for the group discard call; sends only the inherited team_token and group_id.
 */
package io.lookback.sdk.upload.rest;

@SuppressWarnings("unused")
public class GroupDiscardRequest extends GenericGroupRequest {
}
