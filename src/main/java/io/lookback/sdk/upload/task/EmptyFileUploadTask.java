/*
 * Makes sure the file of the given type exists on disk and then uploads it through a
 * FileUploadTask built with the same arguments. FileUploadTask skips files that do not exist, so
 * creating an empty file first forces a request for this file type even when nothing was recorded.
 * createNewFile leaves an existing file untouched, and an IOException while creating it is
 * rethrown unchecked.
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

import java.io.IOException;

public class EmptyFileUploadTask implements Task {
    private final FileUploadTask uploadTask;
    private final FileType fileType;

    public EmptyFileUploadTask(UploadApiFactory uploadApiFactory, Amazon amazon, FileType fileType, ProcessingState destinationState) {
        this.fileType = fileType;
        uploadTask = new FileUploadTask(uploadApiFactory, amazon, fileType, destinationState);
    }

    @Override
    public ProcessingState execute(Recording recording) throws BrokenRestResponseException, RecoverableException, RequestRejectedException, UnexpectedRetrofitException {
        try {
            recording.getFile(fileType).createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The destination state comes from the wrapped FileUploadTask.
        return uploadTask.execute(recording);
    }
}
