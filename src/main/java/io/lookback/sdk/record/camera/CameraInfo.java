/*
 * Immutable description of one camera to record from: its camera2 id, an orientation hint handed
 * to MediaRecorderWrapper, and the video size, frame rate and bit rate.
 */
package io.lookback.sdk.record.camera;

import io.lookback.sdk.record.screen.VideoParams;

public class CameraInfo {

  private final String id;
  private final int orientationHint;
  private final VideoParams videoParams;

  public CameraInfo(String id, int orientationHint, VideoParams videoParams) {
    this.id = id;
    this.orientationHint = orientationHint;
    this.videoParams = videoParams;
  }

  public String id() {
    return id;
  }

  public int orientationHint() {
    return orientationHint;
  }

  /**
   * Used in CameraRecorder's trace and crash-report breadcrumb text.
   */
  public String toString() {
    return "id=" + id + ", videoParams=" + videoParams + ", hint=" + orientationHint;
  }

  public VideoParams videoParams() {
    return videoParams;
  }

}
