/*
 * Holds a recording's mutable state, which RecordingDb stores as one Gson JSON string per row. The
 * SerializedName keys, not the field names, appear in stored JSON, so changing a key leaves values
 * in older rows unread, while renaming a field is harmless. Because there is a no-arg constructor,
 * Gson starts from these initializers, so keys missing from stored JSON keep their defaults.
 */
package io.lookback.sdk.experience;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.upload.rest.SessionData;
import io.lookback.sdk.upload.rest.UploadUrls;

public class RecordingState {
    public static final long RECORDING_TIME_NOT_SET = -1;

    @SerializedName("mightBeCorrupted")
    public boolean mightBeCorrupted;

    @SerializedName("recordingDuration")
    public long recordingDuration;

    /**
     * Stored under the key "uploadState"; the EMPTY default is the state RecordingInitializer
     * looks for at startup.
     */
    @SerializedName("uploadState")
    public ProcessingState processingState = ProcessingState.EMPTY;

    @SerializedName("uploadUrls")
    public UploadUrls uploadUrls = new UploadUrls();

    @SerializedName("sessionData")
    public SessionData sessionData = new SessionData();

    @SerializedName("errorData")
    public ErrorData errorData = new ErrorData();

    /**
     * Stays at RECORDING_TIME_NOT_SET (-1) until a real time is written.
     */
    @SerializedName("recordingTime")
    public long recordingTime = RECORDING_TIME_NOT_SET;

    @SerializedName("uploadApiUrl")
    public String uploadApiUrl;

    @SerializedName("projectId")
    public String projectId = "";

    @SerializedName("teamToken")
    public String token = "";

    @SerializedName("fileSizes")
    public FileSizes fileSizes = new FileSizes();

    @SerializedName("previewState")
    public PreviewState previewState = PreviewState.DRAFT;

    @SerializedName("totalSequences")
    public int totalSequences = 1;

    @SerializedName("testId")
    public String testId;
}
