package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.util.Printable;

/**
 * Reply of preflight, carrying the icon upload URL and a developer message.
 */
@SuppressWarnings("unused")
public class PreflightResponse extends Printable {
    @c(a = "iconUploadURL") public String iconUploadURL;
    @c(a = "developerMessage") public String developerMessage;
}
