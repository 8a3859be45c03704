/*
 * Relays camera2 device state events to a CameraRecorder, converting onError's integer code into a
 * readable message first.
 */
package io.lookback.sdk.record.camera;

import android.hardware.camera2.CameraDevice;

public class DeviceStateCallback extends CameraDevice.StateCallback {

  private final CameraRecorder cameraRecorder;

  public DeviceStateCallback(CameraRecorder cameraRecorder) {
    this.cameraRecorder = cameraRecorder;
  }

  /**
   * Maps the five StateCallback error constants to user-facing text; any other code keeps the
   * "Unknown camera error occurred" default. For example, ERROR_CAMERA_IN_USE becomes "Camera is
   * used by other app."
   */
  private static String errorToMessage(int error) {
    String message = "Unknown camera error occurred";
    switch (error) {
      case ERROR_CAMERA_DEVICE:message = "Camera device encountered fatal error.";break;
      case ERROR_CAMERA_DISABLED:message = "You are not allowed to access camera by device policy.";break;
      case ERROR_CAMERA_IN_USE:message = "Camera is used by other app.";break;
      case ERROR_CAMERA_SERVICE:message = "Camera service encountered error. Restarting device may help.";break;
      case ERROR_MAX_CAMERAS_IN_USE:message = "Cannot use camera as too many cameras are in use already.";break;
    }

    return message;
  }

  @Override
  public void onDisconnected(CameraDevice device) {
    cameraRecorder.onCameraDeviceDisconnected(device);
  }

  @Override
  public void onError(CameraDevice device, int error) {
    cameraRecorder.onCameraDeviceError(device, errorToMessage(error));
  }

  @Override
  public void onOpened(CameraDevice device) {
    // Recording only starts here, since openCamera returns before the device is ready.
    cameraRecorder.onCameraDeviceOpened(device);
  }
}
