package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for iconUploaded; it uses the same timestamp field name as PreflightRequest.
 */
@SuppressWarnings("unused")
public class IconUploadedRequest extends GenericRequest {
    @c(a = "isPrerendered") public boolean isPrerendered;
    @c(a = "iconModificationTimestamp") public long iconModificationTimestamp;
}
