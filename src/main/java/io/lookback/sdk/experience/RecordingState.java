package io.lookback.sdk.experience;

import com.a.a.a.c;

import io.lookback.sdk.upload.rest.SessionData;
import io.lookback.sdk.upload.rest.UploadUrls;

/**
 * The defaults describe a recording that has just been created: EMPTY processing, DRAFT preview,
 * and empty project id and token.
 */
public class RecordingState {
    /**
     * This marks recordingTime as not yet set; compare against it rather than 0.
     */
    public static final long RECORDING_TIME_NOT_SET = -1;

    @c(a = "mightBeCorrupted")
    public boolean mightBeCorrupted;

    @c(a = "recordingDuration")
    public long recordingDuration;

    @c(a = "uploadState")
    public ProcessingState processingState = ProcessingState.EMPTY;

    @c(a = "uploadUrls")
    public UploadUrls uploadUrls = new UploadUrls();

    @c(a = "sessionData")
    public SessionData sessionData = new SessionData();

    @c(a = "errorData")
    public ErrorData errorData = new ErrorData();

    @c(a = "recordingTime")
    public long recordingTime = RECORDING_TIME_NOT_SET;

    @c(a = "uploadApiUrl")
    public String uploadApiUrl;

    @c(a = "projectId")
    public String projectId = "";

    @c(a = "teamToken")
    public String token = "";

    @c(a = "fileSizes")
    public FileSizes fileSizes = new FileSizes();

    @c(a = "previewState")
    public PreviewState previewState = PreviewState.DRAFT;

    /**
     * This starts at 1, since a recording has one sequence before any resume.
     */
    @c(a = "totalSequences")
    public int totalSequences = 1;

    @c(a = "testId")
    public String testId;
}
