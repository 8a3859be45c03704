/*
 * Plain mutable holder for the fields of one recording-started notification.
 */
package io.lookback.sdk.record.start;

public class StartNotification {

    public String groupId;
    public String teamToken;
    public String serverUrl;
    public String startedRecordingAt;
    public String projectId;

}
