package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.record.start.StartNotification;

@SuppressWarnings("unused")
public class RecordingStartedRequest extends GenericGroupRequest {

    @c(a = "started_recording_at") public String startedRecordingAt;
    @c(a = "metadata") public MetaData metadata;
    @c(a = "options") public Options options;

    public static class MetaData {
        @c(a = "project_id") public String project_id;
    }
    public static class Options {
        @c(a = "livestreamingEnabled") public boolean livestreamingEnabled;
    }

    /**
     * Livestreaming is always sent disabled. Metadata is always created, even when projectId is
     * null.
     */
    public RecordingStartedRequest(StartNotification notification) {
        groupId = notification.groupId;
        teamToken = notification.teamToken;
        startedRecordingAt = notification.startedRecordingAt;
        metadata = new MetaData();
        metadata.project_id = notification.projectId;
        options = new Options();
        options.livestreamingEnabled = false;
    }

}
