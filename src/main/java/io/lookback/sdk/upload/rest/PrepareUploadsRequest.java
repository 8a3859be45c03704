package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for prepareUploads; sequence defaults to 0 unless it is assigned.
 */
@SuppressWarnings("unused")
public class PrepareUploadsRequest extends GenericGroupRequest {
    @c(a = "sequence") public int sequence;
    @c(a = "sdk_version") public String sdkVersion;
}
