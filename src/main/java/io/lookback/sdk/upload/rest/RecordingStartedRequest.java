/*
 * Body for the recording-started call, built from a StartNotification, with nested objects under
 * the metadata and options keys.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.record.start.StartNotification;

@SuppressWarnings("unused")
public class RecordingStartedRequest extends GenericGroupRequest {

    @SerializedName("started_recording_at") public String startedRecordingAt;
    @SerializedName("metadata") public MetaData metadata;
    @SerializedName("options") public Options options;

    /**
     * Wraps project_id so it is sent inside a metadata object rather than at the top level.
     */
    public static class MetaData {
        @SerializedName("project_id") public String project_id;
    }
    public static class Options {
        @SerializedName("livestreamingEnabled") public boolean livestreamingEnabled;
    }

    /**
     * Copies group id, team token, start time and project id from the notification, which must be
     * non-null. The nested objects are created here, so neither is sent as null.
     */
    public RecordingStartedRequest(StartNotification notification) {
        groupId = notification.groupId;
        teamToken = notification.teamToken;
        startedRecordingAt = notification.startedRecordingAt;
        metadata = new MetaData();
        metadata.project_id = notification.projectId;
        options = new Options();
        // Fixed to false; this constructor reads no livestreaming setting from the notification.
        options.livestreamingEnabled = false;
    }

}
