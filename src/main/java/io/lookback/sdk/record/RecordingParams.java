/*
 * Immutable bundle of settings for one recording: the screen video parameters, optional camera
 * info, whether to record voice and show a recording indicator, and the upload identifiers. Every
 * field is a public final that is set once in the constructor and read directly by callers.
 */
package io.lookback.sdk.record;

import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.screen.VideoParams;

/**
 * Encapsulates all parameters needed to record an experience.
 */
public class RecordingParams {

  public final VideoParams screenParams;
  public final CameraInfo cameraInfo;
  public final boolean recordVoice;

  // Show recording indicator
  public final boolean showRecordingIndicator;

  // Upload configuration
  public final String teamToken;
  public final String userEmail;
  public final String projectId;
  public final String uploadApiUrl;
  public final String testId;

  /**
   * The argument order differs from the field order: uploadApiUrl and testId come before
   * projectId. The five trailing arguments are all Strings, so swapped arguments still compile.
   */
  public RecordingParams(VideoParams screenParams,
                         CameraInfo cameraInfo,
                         boolean recordVoice,
                         boolean showRecordingIndicator,
                         String teamToken,
                         String userEmail,
                         String uploadApiUrl,
                         String testId,
                         String projectId) {
    this.screenParams = screenParams;
    this.cameraInfo = cameraInfo;
    this.recordVoice = recordVoice;
    this.showRecordingIndicator = showRecordingIndicator;
    this.teamToken = teamToken;
    this.userEmail = userEmail;
    this.projectId = projectId;
    this.uploadApiUrl = uploadApiUrl;
    this.testId = testId;
  }

  /**
   * Camera recording has no flag of its own; passing a null cameraInfo turns it off.
   */
  public boolean recordCamera() {
    return cameraInfo != null;
  }

  @Override
  public String toString() {
    return "" +
        "screenParams=(" + screenParams + ")\n" +
        "cameraInfo=(" + cameraInfo + ")\n" +
        "recordVoice=" + recordVoice + "\n" +
        "showRecordingIndicator=" + showRecordingIndicator + "\n" +
        "teamToken=" + teamToken + "\n" +
        "userEmail=" + userEmail + "\n" +
        "uploadApiUrl=" + uploadApiUrl + "\n" +
        "testId=" + testId + "\n"
        ;
  }
}
