package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import java.util.List;

/**
 * Body for resumeUploads; its reply holds upload URLs without the session fields.
 */
@SuppressWarnings("unused")
public class ResumeUploadsRequest extends GenericGroupRequest {
    @c(a = "recording_token") public String recording_token;
    @c(a = "sequence") public int sequence;
    @c(a = "sdk_version") public String sdkVersion;
    @c(a = "files_list") public List<String> filesList;
}
