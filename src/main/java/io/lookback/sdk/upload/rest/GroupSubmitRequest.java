package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

/**
 * Body for groupSubmit; publish defaults to false unless it is set.
 */
@SuppressWarnings("unused")
public class GroupSubmitRequest extends GenericGroupRequest {

    @c(a = "publish") public boolean publish;
}
