/*
 * Body type for API replies whose content the client never reads.
 */
package io.lookback.sdk.upload.rest;

import io.lookback.sdk.util.Printable;

public class EmptyResponse extends Printable {
}
