/*
 * Wraps a persisted RecordingState together with an id and a root directory, and exposes the state
 * through mostly synchronized accessors. Most setters write to the state and then call
 * recordingDb.update(this); setProjectId, setSequence, incrementSequence and
 * setCurrentFileProgress do not save. Files sit under rootDir/<sequence>/<fileName>, and the
 * current sequence starts at state.totalSequences. Error handling is delegated to ErrorData, whose
 * clock the constructor supplies, and getStatus turns the state into one user-facing line.
 */
package io.lookback.sdk.experience;

import android.text.format.DateUtils;

import io.lookback.sdk.upload.rest.SessionData;
import io.lookback.sdk.upload.rest.UploadUrls;
import io.lookback.sdk.util.Time;

import java.io.File;

public class Recording {

    /**
     * Counts uploaded bytes in memory only, not in the state, so each new Recording object starts
     * again at 0.
     */
    private long currentFilesProgress = 0;
    private final String id;
    private final RecordingDb recordingDb;
    private final File rootDir;
    private RecordingState state;
    private int sequence;
    private String testId;

    /**
     * The Time is given to ErrorData so its retry calculations use the supplied clock; recording()
     * passes a new Time().
     */
    protected Recording(final String id, final File rootDir, final RecordingState state, final RecordingDb recordingDb, final Time time) {
        this.id = id;
        this.rootDir = rootDir;
        this.state = state;
        this.recordingDb = recordingDb;
        this.state.errorData.setTime(time);
        // Starting at totalSequences makes getFile(FileType) point at the latest sequence
        // directory.
        sequence = state.totalSequences;
    }

    private static File getFile(final File rootDir, final FileType fileType) {
        return new File(rootDir, fileType.fileName());
    }

    public static Recording recording(String id, File rootDir, RecordingDb recordingDb, RecordingState state) {
        return new Recording(id, rootDir, state, recordingDb, new Time());
    }

    private void saveState() {
        recordingDb.update(this);
    }

    public synchronized long getChunkCount() {
        return state.fileSizes.chunkCount;
    }

    public synchronized long getChunkSize() {
        return state.fileSizes.chunkSize;
    }

    /**
     * Creates the sequence directory if it is missing, but only returns a File path and does not
     * create the file.
     */
    public synchronized File getFile(final FileType fileType) {
        File dir = new File(rootDir, String.valueOf(sequence));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return getFile(dir, fileType);
    }

    public synchronized File getFile(final FileType fileType, int sequence) {
        File dir = new File(rootDir, String.valueOf(sequence));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return getFile(dir, fileType);
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized long getNextRetryTime() {
        return state.errorData.getNextRetryTime();
    }

    public PreviewState getPreviewState() {
        return state.previewState;
    }

    public synchronized ProcessingState getProcessingState() {
        return state.processingState;
    }

    /**
     * Passes the in-memory byte counter and the stored sizes to the current processing state.
     */
    public synchronized float getProgress() {
        return state.processingState.getProgress(state.fileSizes, currentFilesProgress);
    }

    public synchronized String getProjectId() {
        return state.projectId;
    }

    public synchronized long getRecordingDuration() {
        return state.recordingDuration;
    }

    public synchronized long getRecordingTime() {
        return state.recordingTime;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Returns a new SessionData built from the stored one, not the stored instance itself.
     */
    public synchronized SessionData getSessionData() {
        return new SessionData(state.sessionData);
    }

    /**
     * Checked in order: a fatal error first, then a recoverable error while a countdown is still
     * running (for example, 90 seconds left shows "01:30"). Once that countdown reaches 0, the
     * status falls back to the same chain used when there is no error.
     */
    public synchronized String getStatus() {
        String status;
        if (state.errorData.hasFatalError()) {
            status = "Error: " + state.errorData.getMessage();
        } else if (state.errorData.hasRecoverableError()) {
            long retryTime = state.errorData.tillNextRetry();

            if (retryTime != 0) {
                return state.errorData.getMessage() + " Retrying in " + DateUtils.formatElapsedTime(retryTime);
            }

            status = state.processingState == ProcessingState.EMPTY ? "Recording now" :
                     state.processingState == ProcessingState.DONE ? "Uploaded" :
                     state.previewState == PreviewState.DISCARDED ? "Deleting" :
                     state.previewState == PreviewState.ACCEPTED ? "Uploading " + String.format("%.1f", getProgress() * 100) + "%" : "Tap to preview";
        } else {
            status = state.processingState == ProcessingState.EMPTY ? "Recording now" :
                     state.processingState == ProcessingState.DONE ? "Uploaded" :
                     state.previewState == PreviewState.DISCARDED ? "Deleting" :
                     state.previewState == PreviewState.ACCEPTED ? "Uploading " + String.format("%.1f", getProgress() * 100) + "%" : "Tap to preview";
        }

        return status;
    }

    public synchronized String getTestId() {
        return state.testId;
    }

    public synchronized String getToken() {
        return state.token;
    }

    public synchronized long getTotalSize() {
        return state.fileSizes.totalSize;
    }

    /**
     * A null or empty stored URL falls back to the fixed default.
     */
    public synchronized String getUploadApiUrl() {
        return state.uploadApiUrl != null && !state.uploadApiUrl.equals("") ? state.uploadApiUrl : "https://uploads.example";
    }

    public synchronized UploadUrls getUploadUrls() {
        return new UploadUrls(state.uploadUrls);
    }

    public synchronized int getUploadedChunksCount(FileType fileType) {
        return state.fileSizes.getUploadedChunksCount(fileType);
    }

    public synchronized boolean hasFatalError() {
        return state.errorData.hasFatalError();
    }

    public synchronized boolean hasRecoverableError() {
        return state.errorData.hasRecoverableError();
    }

    /**
     * Increments both the in-memory sequence and state.totalSequences without saving, so they are
     * persisted only by a later saving setter.
     */
    public void incrementSequence() {
        sequence++;
        state.totalSequences++;
    }

    /**
     * A fatal error stops all processing, and EMPTY and DONE need none; a recoverable error still
     * counts as needing work.
     */
    public synchronized boolean requiresProcessing() {
        if (hasFatalError()) {
            return false;
        }

        ProcessingState currState = getProcessingState();
        return currState != ProcessingState.EMPTY && currState != ProcessingState.DONE;
    }

    public synchronized void resetRetryTime() {
        state.errorData.resetRetryTime();
    }

    /**
     * Adds the given amount to the running byte counter rather than replacing it.
     */
    public synchronized void setCurrentFileProgress(long updatedProgress) {
        currentFilesProgress += updatedProgress;
    }

    public synchronized void setError(final String error, boolean recoverable) {
        state.errorData.setError(error, recoverable);
        saveState();
    }

    /**
     * Saves. Call it whenever fileSizes change.
     */
    public synchronized void setFileSizes(FileSizes fileSizes) {
        state.fileSizes = fileSizes;
        saveState();
    }

    public void setPreviewState(PreviewState previewState) {
        state.previewState = previewState;
        saveState();
    }

    /**
     * Saves. Call it whenever ProcessingState changes.
     */
    public synchronized void setProcessingState(ProcessingState processingState) {
        // Moving to any new state clears the error and its retry delay, so the next recoverable
        // error backs off from 30 s again.
        state.processingState = processingState;
        state.errorData.clearError();
        saveState();
    }

    /**
     * Not persisted until another setter saves the state.
     */
    public synchronized void setProjectId(String projectId) {
        state.projectId = projectId;
    }

    public synchronized void setRecordingDuration(long recordingDuration) {
        state.recordingDuration = recordingDuration;

        saveState();
    }

    public synchronized void setRecordingTime(long recordingTime) {
        state.recordingTime = recordingTime;
        saveState();
    }

    public void setSequence(final int sequence) {
        this.sequence = sequence;
    }

    public synchronized void setSessionData(SessionData sessionData) {
        state.sessionData = new SessionData(sessionData);
        saveState();
    }

    public synchronized void setTestId(String testId) {
        state.testId = testId;
        saveState();
    }

    public synchronized void setToken(String token) {
        state.token = token;
        saveState();
    }

    public synchronized void setUploadApiUrl(String uploadApiUrl) {
        state.uploadApiUrl = uploadApiUrl;
        saveState();
    }

    public synchronized void setUploadUrls(UploadUrls uploadUrls) {
        state.uploadUrls = new UploadUrls(uploadUrls);
        saveState();
    }

    public synchronized void setUploadedChunksCount(FileType fileType, int value) {
        state.fileSizes.setUploadedChunksCount(fileType, value);
        saveState();
    }

    /**
     * Returns the live state object, so changes made through it skip saveState.
     */
    public RecordingState state() {
        return state;
    }
}
