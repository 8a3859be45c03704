/*
 * Uploads a recording's info file, either once or once per video chunk, and then returns a fixed
 * destination state. Before each upload, ResumeUploads asks the upload API for fresh upload URLs,
 * which the task then reads back from the recording, and Amazon performs the transfer. In the
 * chunked case the info file is rewritten in place with per-chunk fields before each upload. The
 * count of uploaded chunks kept on the recording lets a rerun continue where it stopped.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.Info;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.InputOutputException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;
import io.lookback.sdk.util.Json;
import io.lookback.sdk.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Uploads the recording's info file.
 */
public class InfoFileUploadTask implements Task {
    private static final FileType FILE_TYPE = FileType.INFO;

    private final Amazon amazon;
    private final ProcessingState destinationState;
    private final ResumeUploads resumeUploads;

    public InfoFileUploadTask(UploadApiFactory uploadApiFactory, Amazon amazon, ProcessingState destinationState) {
        this.amazon = amazon;
        this.destinationState = destinationState;
        this.resumeUploads = new ResumeUploads(uploadApiFactory);
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, InputOutputException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        File infoFile = recording.getFile(FILE_TYPE);
        // A missing info file is not an error: the task still returns the destination state, so
        // processing moves on.
        if (infoFile.exists()) {
            upload(recording, infoFile);
        }
        else {
            Log.v("File " + FILE_TYPE.fileName() + " doesn't exist. Skipping uploading.");
        }
        return destinationState;
    }

    private void upload(Recording recording, File infoFile) throws BrokenRestResponseException, InputOutputException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        // only a recording that is not a later split and has chunks is uploaded chunk by chunk
        boolean chunkedVideo = recording.getChunkCount() != 0;
        if (recording.getSequence() > 1 || !chunkedVideo) {
            uploadFileInOneChunk(recording, infoFile);
        }
        else {
            uploadFileInManyChunks(recording, infoFile);
        }
    }

    private void uploadFileInManyChunks(Recording recording, File infoFile) throws BrokenRestResponseException, InputOutputException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        long chunkCount = recording.getChunkCount();
        // Starts at the stored count of chunks already uploaded, so a rerun after a failure skips
        // finished chunks; e.g. with 3 chunks and 1 recorded, i takes the values 1 and 2.
        for (int i = recording.getUploadedChunksCount(FILE_TYPE); i < chunkCount; i++) {
            resumeUploads.execute(recording, i);
            String uploadUrl = recording.getUploadUrls().getUrlFor(FILE_TYPE);

            try {
                // The file is read back on every pass, so the fields written by an earlier pass
                // are overwritten while totalDuration is kept and reused.
                Info info = Json.read(infoFile, Info.class);
                // Sequence numbers are one-based and match the sequence ResumeUploads sent for the
                // same index.
                info.sequence = i + 1;
                info.duration = info.totalDuration / chunkCount;
                info.rawMultiparts = true;
                Json.write(info, infoFile);
            }
            catch (IOException e) {
                throw new InputOutputException("IO error when accessing info file.", e);
            }
            amazon.uploadFile(recording, uploadUrl, infoFile, 0, infoFile.length());
            // The count is stored only after the upload returns, so a chunk whose upload throws is
            // sent again on the next run.
            recording.setUploadedChunksCount(FILE_TYPE, i + 1);
            Log.v(infoFile.getPath() + " uploaded chunk " + i);
        }
    }

    private void uploadFileInOneChunk(Recording recording, File infoFile) throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        // A single upload uses chunk index 0, which ResumeUploads sends as sequence 1.
        resumeUploads.execute(recording, 0);
        String uploadUrl = recording.getUploadUrls().getUrlFor(FILE_TYPE);
        amazon.uploadFile(recording, uploadUrl, infoFile, 0, infoFile.length());
    }
}
