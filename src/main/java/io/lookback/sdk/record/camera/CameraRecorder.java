/*
 * Records the front camera into the recording's CAMERA file through the asynchronous camera2 flow.
 * startCameraRecorder only requests the device. DeviceStateCallback then calls
 * onCameraDeviceOpened, which starts the AvRecorder and creates a capture session on its surface.
 * CaptureSessionStateCallback then calls onCaptureSessionConfigure, which sends a repeating record
 * request into that surface. Failures are reported through the ErrorHandler rather than thrown,
 * except that a failed openCamera call becomes a ComponentException. Because stop() may come at
 * any point in this chain, device, session and avRecorder are each null-checked or guarded by the
 * stopped flag.
 */
package io.lookback.sdk.record.camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.view.Surface;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.base.ErrorHandler;
import io.lookback.sdk.record.media.AvRecorder;
import io.lookback.sdk.record.media.MediaRecorderWrapper;
import io.lookback.sdk.record.screen.VideoParams;
import io.lookback.sdk.record.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class CameraRecorder implements Component {

  private final ErrorHandler errorHandler;
  private final Recording recording;
  private final boolean recordMicrophone;
  private final CameraInfo info;
  private Trace trace;

  private Surface cameraSurface = null;

  private static Object connectToStream = null;

  private CameraDevice device;
  /**
   * Set only in onCaptureSessionConfigure; it stays null if stop comes before the session is
   * configured.
   */
  CameraCaptureSession session;
  /** Set by stop(), so a device that opens only afterwards is closed at once. */
  private volatile boolean stopped;
  /**
   * Non-null from a successful start in onCameraDeviceOpened until stopRecorder clears it.
   * onCameraDeviceError reads it to tell whether recording is active.
   */
  private AvRecorder avRecorder;

  public CameraRecorder(ErrorHandler errorHandler,
                        Recording recording,
                        boolean recordMicrophone,
                        CameraInfo cameraInfo,
                        Trace trace) {
    this.errorHandler = errorHandler;
    this.recording = recording;
    this.recordMicrophone = recordMicrophone;
    this.info = cameraInfo;
    this.trace = trace;
  }

  /**
   * On IOException the error goes to the ErrorHandler and null is returned, which makes
   * onCameraDeviceOpened skip creating the capture session.
   */
  private AvRecorder startAvRecorder(VideoParams videoParams) {
    trace.v("CameraRecorder startAvRecorder()");

    MediaRecorderWrapper recorder = null;
    try {
      File file = recording.getFile(FileType.CAMERA);
      recorder = MediaRecorderWrapper.startMediaRecorderWrapper(
          videoParams, recordMicrophone, info.orientationHint(), file, errorHandler);
    } catch (IOException e) {
      trace.e(e);
      stopOnError("Error preparing avRecorder: " + e.getMessage(), e);
    }

    return recorder;
  }

  public static CameraRecorder startCameraRecorder(Context context,
                                                   ErrorHandler errorHandler,
                                                   Recording recording,
                                                   boolean recordMicrophone,
                                                   CameraInfo cameraInfo,
                                                   Trace trace)
      throws ComponentException {

    try {
      trace.i("CameraRecorder startCameraRecorder()");
      trace.i("Using front facing camera: [" + cameraInfo + "]");
      GlobalState.globalState().crashReporter().leaveBreadcrumb("CameraInfo: " + cameraInfo);


      CameraRecorder recorder = new CameraRecorder(errorHandler, recording, recordMicrophone, cameraInfo, trace);

      CameraManager manager = CameraInfoFactory.cameraManager(context);
      // Opening is asynchronous, so the recorder is returned before the device exists. With a null
      // handler, the callbacks run on the calling thread's looper.
      manager.openCamera(cameraInfo.id(), new DeviceStateCallback(recorder), null);

      return recorder;
    } catch (CameraAccessException e) {
      trace.e(e);
      throw new ComponentException("Cannot open front facing camera: " + e.getMessage(), e);
    }
  }

  /**
   * Exceptions while stopping captures are ignored so the session and device still get closed. The
   * session is still null when stop comes before it was configured. Clearing device makes later
   * calls do nothing.
   */
  private void stopCamera() {
    if (device != null) {
      trace.v("CameraRecorder stopCamera()");

      try {
        session.stopRepeating();
        session.abortCaptures();
      }
      catch (Exception ignored) {
        // ignored
      }
      if (session != null) {
        session.close();
      }
      device.close();
      device = null;
    }
  }

  /**
   * Only reports to the ErrorHandler; nothing here stops the camera, so any stop happens through
   * whatever the handler does.
   */
  private void stopOnError(String message) {
    errorHandler.error(message);
  }

  private void stopOnError(String message, Exception e) {
    errorHandler.error(message, e);
  }

  private void stopRecorder() {
    if (avRecorder != null) {
      trace.v("CameraRecorder stopRecorder()");
      // The AvRecorder is stopped before the session's captures are stopped and the session is
      // closed. If stopCamera ran first, the session is already closed, and failures here are only
      // traced.
      avRecorder.stop();
      try {
        session.stopRepeating();
        session.abortCaptures();
      }
      catch (Exception e) {
        trace.i("CameraRecorder session release failed: " + e.toString());
      }
      if (session != null) {
        session.close();
      }
      avRecorder = null;
    }
  }

  //
  // Callbacks
  //

  /**
   * Callback when the camera device has been disconnected.
   */
  public void onCameraDeviceDisconnected(CameraDevice device) {
    stopOnError("Camera device has been disconnected.");
  }

  /**
   * Callback when the camera device reports an error.
   */
  public void onCameraDeviceError(CameraDevice device, String error) {
    // After stop both fields are null, so device errors that arrive late are not reported.
    if (avRecorder != null || this.device != null) {
      stopOnError("Camera error occurred: " + error);
    }
  }

  /**
   * Callback when the camera device has been opened successfully.
   */
  public void onCameraDeviceOpened(CameraDevice device) {
    trace.v("CameraRecorder onCameraDeviceOpened()");
    if (stopped) {
      device.close();
      return;
    }
    // The device is stored before the recorder starts, so a stop during the steps below still
    // closes it.
    this.device = device;

    try {
      avRecorder = startAvRecorder(info.videoParams());
      if (avRecorder != null) {
        // The session is given exactly one output, the recorder's surface, which the request in
        // onCaptureSessionConfigure targets again.
        device.createCaptureSession(Arrays.asList(avRecorder.getSurface()),
            new CaptureSessionStateCallback(this), null);
      }
    } catch (CameraAccessException e) {
      stopOnError("Error creating camera capture session: " + e.getMessage(), e);
    }
  }

  /**
   * Callback when the capture session has been configured successfully.
   */
  public void onCaptureSessionConfigure(CameraCaptureSession session){
    this.session = session;
    try {
      trace.v("CameraRecorder onCaptureSessionConfigure()");
      CaptureRequest.Builder builder = session.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
      // Targets the same surface the session was created with, the only output it accepts.
      builder.addTarget(avRecorder.getSurface());
      builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);

      CaptureRequest request = builder.build();
      // The repeating request keeps frames flowing into the recorder until stopRepeating is called
      // in stopCamera or stopRecorder; no capture listener is attached.
      session.setRepeatingRequest(request, null, null);
    } catch (CameraAccessException e) {
      stopOnError("Error creating camera capture request: " + e.getMessage(), e);
    }
  }

  /**
   * Callback when the capture session has failed to configure.
   */
  public void onCaptureSessionConfigureFailed(CameraCaptureSession session) {
    stopOnError("Error configuring camera session.");
  }

  //
  // Component interface
  //

  @Override
  public void stop() {
    trace.i("CameraRecorder stop()");

    // The order is: flag first, then the camera device and session, then the AvRecorder.
    stopped = true;
    stopCamera();
    stopRecorder();
  }

}
