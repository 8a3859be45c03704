package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for filesUploaded; sequence defaults to 0 unless assigned before sending.
 */
@SuppressWarnings("unused")
public class FilesUploadedRequest extends GenericGroupRequest {
    @c(a = "sequence") public int sequence;
    @c(a = "recording_token") public String recordingToken;
}
