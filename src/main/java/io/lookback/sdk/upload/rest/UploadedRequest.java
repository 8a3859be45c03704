package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Same fields as FilesUploadedRequest; no method of UploadApi takes it.
 */
@SuppressWarnings("unused")
public class UploadedRequest extends GenericGroupRequest {

    @c(a = "sequence") public int sequence;
    @c(a = "recording_token") public String recordingToken;
}
