package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for preflight; iconModificationTimestamp is 0 unless it is set.
 */
@SuppressWarnings("unused")
public class PreflightRequest extends GenericRequest {
    @c(a = "iconModificationTimestamp") public long iconModificationTimestamp;
    @c(a = "libraryVersion") public String libraryVersion;
}
