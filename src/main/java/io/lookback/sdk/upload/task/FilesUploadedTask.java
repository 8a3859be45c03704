/*
 * Tells the upload API that the recording's files are uploaded, with one request per sequence
 * number. Sequence numbers run from the sequence field (1) up to the chunk count, with at least
 * one request. Each Retrofit failure is mapped to a task exception by handleFilesUploadedResponse
 * and handleHttpError. A failure stops the loop, and the next run starts again from the first
 * number.
 */
package io.lookback.sdk.upload.task;

import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.FilesUploadedRequest;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.rest.Utils;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.NetworkException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;

import retrofit.RetrofitError;

public class FilesUploadedTask implements Task {

    int sequence = 1;
    private final UploadApiFactory uploadApiFactory;

    public FilesUploadedTask(UploadApiFactory uploadApiFactory) {
        this.uploadApiFactory = uploadApiFactory;
    }

    /**
     * Every path throws: HTTP errors go to handleHttpError, network failures become
     * NetworkException, unreadable responses BrokenRestResponseException and anything else
     * UnexpectedRetrofitException.
     */
    private static void handleFilesUploadedResponse(RetrofitError e) throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        switch (e.getKind()) {
            case HTTP:
                // server responded with non-success http code
                handleHttpError(e);
                break;
            case NETWORK:
                throw new NetworkException(e);
            case CONVERSION:
                // server responded with broken response
                throw new BrokenRestResponseException(e);
            case UNEXPECTED:
            default:
                // unknown error
                throw new UnexpectedRetrofitException(e);
        }
        // Reached only when handleHttpError returns, which happens for a status within 200–299; it
        // also ends in NetworkException.
        throw new NetworkException(e);
    }

    /**
     * An error without a response is unexpected. A 400 is a rejection carrying the response body.
     * Any other status outside 200–299, such as 404 or 503, becomes a RecoverableException whose
     * message is the body.
     */
    private static void handleHttpError(RetrofitError e) throws RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        if (e.getResponse() == null) {
            throw new UnexpectedRetrofitException(e);
        }
        int status = e.getResponse().getStatus();
        if (status == 400) {
            String respBody = Utils.getBodyAsString(e.getResponse());
            throw new RequestRejectedException("UploadApi returned error : " + respBody, e);
        }
        if (status < 200 || 299 < status) {
            // assume server error, try again later
            String respBody = Utils.getBodyAsString(e.getResponse());
            throw new RecoverableException(respBody, e);
        }
    }

    @Override
    public ProcessingState execute(Recording recording)
            throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        // A chunk count of 0 still sends one request with sequence 1; a chunk count of 3 sends
        // sequences 1, 2 and 3.
        long totalSequenceCount = Math.max(recording.getChunkCount(), 1);
        for (int number = 0; number < totalSequenceCount; ++number) {
            FilesUploadedRequest filesUploadedRequest = new FilesUploadedRequest();
            filesUploadedRequest.teamToken = recording.getToken();
            filesUploadedRequest.recordingToken = recording.getSessionData().recordingToken;
            filesUploadedRequest.groupId = recording.getId();
            filesUploadedRequest.sequence = sequence + number;

            try {
                uploadApiFactory
                    .create(recording.getUploadApiUrl())
                    .filesUploaded(filesUploadedRequest);
            } catch (RetrofitError e) {
                handleFilesUploadedResponse(e);
            }
        }

        return ProcessingState.ALL_UPLOADED;
    }
}
