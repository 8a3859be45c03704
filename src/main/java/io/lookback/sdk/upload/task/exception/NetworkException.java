/*
 * A RecoverableException whose message puts "Network error: " before the cause's message.
 */
package io.lookback.sdk.upload.task.exception;

public class NetworkException extends RecoverableException {
    public NetworkException(Throwable cause) {
        super("Network error: " + cause.getMessage(), cause);
    }
}
