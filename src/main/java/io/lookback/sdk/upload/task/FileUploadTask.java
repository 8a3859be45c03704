/*
 * Uploads the recording's file of one type through Amazon and returns the destination state given
 * at construction. A missing file is skipped without error. For the first sequence with a nonzero
 * chunk count the file is sent in fixed-size chunks, resuming at the recording's stored count of
 * uploaded chunks. In every other case it goes in one piece. Before each send ResumeUploads runs
 * for the chunk index, and the upload URL is then read from the recording.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;
import io.lookback.sdk.util.Log;

import java.io.File;

public class FileUploadTask implements Task {
    private final Amazon amazon;
    private final ProcessingState destinationState;
    private final FileType fileType;
    private final ResumeUploads resumeUploads;

    public FileUploadTask(UploadApiFactory uploadApiFactory, Amazon amazon, FileType fileType, ProcessingState destinationState) {
        this.amazon = amazon;
        this.fileType = fileType;
        this.destinationState = destinationState;
        resumeUploads = new ResumeUploads(uploadApiFactory);
    }

    private void upload(Recording recording, File file)
            throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        // Sequences after the first are always sent whole.
        if (recording.getSequence() > 1) {
            uploadFileInOneChunk(recording, file);
        } else {
            if (recording.getChunkCount() == 0) {
                Log.v("File one chunk");
                uploadFileInOneChunk(recording, file);
            } else {
                uploadFileInManyChunks(recording, file);
            }
        }
    }

    private void uploadFileInManyChunks(Recording recording, File file)
            throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        long chunkCount = recording.getChunkCount();
        long smallestChunkSize = recording.getChunkSize();

        // Resumes after the last chunk recorded as uploaded, so a retry after a failure does not
        // resend finished chunks.
        int startingChunkIdx = recording.getUploadedChunksCount(fileType);

        for (int chunkIdx = startingChunkIdx; chunkIdx < chunkCount; ++chunkIdx) {
            resumeUploads.execute(recording, chunkIdx);
            // Read after resumeUploads runs for this index, so it reflects whatever that call left
            // on the recording.
            String urlString = recording.getUploadUrls().getUrlFor(fileType);
            // chunkIdx is widened to long before the multiply. Example: chunk size 10, file length
            // 25, three chunks gives ranges (0,10), (10,10) and (20,5).
            long chunkStart = chunkIdx * smallestChunkSize;
            // Clamped at 0, so a chunk index past the end of the file sends an empty body rather
            // than a negative length.
            long chunkLength = Math.min(Math.max(0, file.length() - chunkStart), smallestChunkSize);
            amazon.uploadFile(recording, urlString, file, chunkStart, chunkLength);
            // Saved only after Amazon returns; if a chunk throws, the count is not advanced and
            // that chunk is sent again on the next run.
            recording.setUploadedChunksCount(fileType, chunkIdx + 1);
            Log.v("uploaded chunk " + chunkIdx);
        }
    }

    private void uploadFileInOneChunk(Recording recording, File file) throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        resumeUploads.execute(recording, 0);
        String urlString = recording.getUploadUrls().getUrlFor(fileType);
        amazon.uploadFile(recording, urlString, file, 0, file.length());
    }

    @Override
    public ProcessingState execute(Recording recording)
            throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {

        File file = recording.getFile(fileType);
        if (file.exists()) {
            upload(recording, file);
        } else {
            Log.v("File " + fileType.fileName() + " doesn't exist. Skipping uploading.");
        }
        return destinationState;
    }
}
