package io.lookback.sdk.upload.rest;

import com.a.a.a.c;

import io.lookback.sdk.util.Printable;

/**
 * Root of every request body in this package, so each call carries the team token.
 */
public class GenericRequest extends Printable {
    @c(a = "team_token") public String teamToken;
}
