/*
 * STAND-INS for device parts Robolectric's shadows lack, bound with
 * {@code @Config(shadows = {DeviceShadows.SurfaceEncoder.class, DeviceShadows.Camera.class})}
 * (and {@code DeviceShadows.Recorder.class} where the camera's recording file is wanted, as in the
 * console).
 */
package stubs.device;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaRecorder;

public final class DeviceShadows {

  /**
   * A hardware video encoder's surface input: createInputSurface gives a Surface that nothing
   * draws frames into, and signalEndOfInputStream makes the encoder hand out END_OF_STREAM.
   */
  @Implements(MediaCodec.class)
  public static class SurfaceEncoder extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
      return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
      codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
  }

  /** A camera that, like a phone's, calls back on the calling thread's looper when given no handler. */
  @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
  public static class Camera extends ShadowCameraDeviceImpl {
    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
        throws CameraAccessException {
      super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
  }

  /** A MediaRecorder that, like a phone's, creates its output file in prepare (no frames reach it). */
  @Implements(MediaRecorder.class)
  public static class Recorder extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void prepare() {
      super.prepare();
      try {
        new RandomAccessFile(getOutputPath(), "rw").close();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
