/*
 * Builds the CameraInfo used for front-camera recording from the camera2 CameraManager.
 * frontFacingCameraInfo finds the first camera id whose lens faces front and reads its sensor
 * orientation as the orientation hint. It then collects the sizes that camera can output to a
 * MediaRecorder, lets OutputSizes choose one, and pairs that size with a frame rate and bit rate.
 * A missing front camera or an empty size list ends in CameraAccessException. hasFrontFacingCamera
 * runs the same id scan as a yes/no check.
 */
package io.lookback.sdk.record.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import io.lookback.sdk.record.screen.VideoParams;
import io.lookback.sdk.upload.rest.Size;
import io.lookback.sdk.util.Android;

import java.util.ArrayList;
import java.util.List;

public class CameraInfoFactory {

  /**
   * Used as the bit rate for every camera, 1024 × 1024 = 1048576, whether or not a camcorder
   * profile exists.
   */
  private static final int DEFAULT_BITRATE = 1024 * 1024;
  private static final int DEFAULT_FPS = 30;

  private static List<Size> allSupportedOutputSizes(StreamConfigurationMap configurationMap) {
    List<Size> sizes = new ArrayList<Size>();
    // Passing MediaRecorder.class limits the list to sizes a MediaRecorder surface can receive.
    // Each android.util.Size is copied into the SDK's own Size type for OutputSizes.
    for (android.util.Size androidSize : configurationMap.getOutputSizes(MediaRecorder.class)) {
      sizes.add(new Size(androidSize.getWidth(), androidSize.getHeight()));
    }
    return sizes;
  }

  private static String[] cameraList(CameraManager manager) {
    // Failures while listing cameras are treated as having no cameras
    try {
      return manager.getCameraIdList();
    } catch (CameraAccessException e1) {
      return new String[]{};
    } catch (AssertionError e2) {
      return new String[]{};
    }
  }

  public static CameraManager cameraManager(Context context) {
    return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  private static String findFrontFacingCameraId(CameraManager manager) {
    // Camera ids are checked in list order, so the first front-facing one wins. A camera whose
    // characteristics cannot be read is skipped.
    for (String cameraId : cameraList(manager)) {
      try {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
          return cameraId;
        }
      } catch (CameraAccessException ignored) {
        // ignored
      }
    }
    return null;
  }

  private static Size findOutputSize(CameraManager manager, String cameraId) throws CameraAccessException {
    CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
    StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    List<Size> sizes = allSupportedOutputSizes(map);
    return OutputSizes.findOptimalSize(sizes);
  }

  public static CameraInfo frontFacingCameraInfo(Context context) throws CameraAccessException {
    CameraManager manager = cameraManager(context);

    String cameraId = findFrontFacingCameraId(manager);
    if (cameraId == null) {
      throw new CameraAccessException(0, "No front facing camera.");
    }

    CameraCharacteristics cameraCharacteristics  = manager.getCameraCharacteristics(cameraId);
    int hint = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

    // findOutputSize reads the characteristics again. Its result is null only when the camera
    // reports no MediaRecorder output sizes.
    Size optimalSize = findOutputSize(manager, cameraId);
    if (optimalSize == null) {
      throw new CameraAccessException(
          0, "Front facing camera doesn't support required output size.");
    }

    return new CameraInfo(cameraId, hint, videoParams(optimalSize));
  }

  public static boolean hasFrontFacingCamera(Context context) {
    // Nexus 10 devices are treated as having no usable front facing camera
    if (Android.isNexus10Device())
      return false;

    CameraManager manager = cameraManager(context);
    return findFrontFacingCameraId(manager) != null;
  }

  private static VideoParams videoParams(Size size) {
    // The frame rate comes from the QUALITY_HIGH camcorder profile when one exists, otherwise it
    // is 30 fps. For example, a profile at 24 fps yields the chosen size, 24 and 1048576.
    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
    if (profile == null) {
      return new VideoParams(size, DEFAULT_FPS, DEFAULT_BITRATE); // Defaults
    } else {
      return new VideoParams(size, profile.videoFrameRate, DEFAULT_BITRATE);
    }
  }

}
