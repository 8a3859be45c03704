package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.util.Printable;

/**
 * Reply of filesUploaded; status is the only field it declares.
 */
@SuppressWarnings("unused")
public class FilesUploadedResponse extends Printable {
    @c(a = "status") public String status;
}
