package io.lookback.sdk.record.camera;

import android.hardware.camera2.CameraCaptureSession;

/**
 * A callback for receiving notification about the configuration of a {@link android.hardware.camera2.CameraCaptureSession}.
 */
public class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

    /**
     * Forwards both outcomes to the recorder, which keeps all session state. This class holds none
     * of its own.
     */
    private final CameraRecorder cameraRecorder;

    public CaptureSessionStateCallback(CameraRecorder cameraRecorder) {
        this.cameraRecorder = cameraRecorder;
    }


    /**
     * Called when the camera device has failed to configure.
     */
    @Override
    public void onConfigureFailed(CameraCaptureSession session) {
        cameraRecorder.onCaptureSessionConfigureFailed(session);
    }

    /**
     * Called when the session has been configured successfully and is now ready to start capturing.
     */
    @Override
    public void onConfigured(CameraCaptureSession session) {
        cameraRecorder.onCaptureSessionConfigure(session);
    }
}
