/*
 * Receives a readable message when a player fails to open or play.
 */
package io.lookback.sdk.ui.preview;

public interface ErrorListener {
    void error(String message);
}
