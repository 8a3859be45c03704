/*
 * Audio encoder settings: bit rate 64 × 1024 = 65536, sampling 44100 Hz.
 */
package io.lookback.sdk.record.base;

public class Constants {
  // Constants for Audio
  public static final int AUDIO_ENCODING_BIT_RATE = 64 * 1024;
  public static final int AUDIO_SAMPLING_RATE = 44100;
}
