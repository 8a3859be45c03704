/*
 * STAND-IN for the phone's hardware and system parts that Robolectric has no working version of.
 * install() gives the Robolectric phone: a video/avc and an audio/mp4a-latm encoder (they pass the
 * bytes through unchanged; DeviceShadows adds the video encoder's input surface), a front
 * camera (id "1", 1280x720 and 640x480 output), a microphone that hands out silence at about the
 * pace of a real one (a read takes 10 ms), and a media player that plays any file as a clip
 * of PLAYBACK_MS, a data partition of 16 GB with 8 GB free, and a connected Wi-Fi network (Robolectric's
 * phone is on mobile data). screenCaptureData() replaces the system's screen-capture prompt answering
 * "allow": the Intent it returns makes MediaProjectionManager.getMediaProjection hand back a real
 * MediaProjection, backed by a grant that only records start and stop.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.util.Size;
import java.lang.reflect.Proxy;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Device {
  public static final int PLAYBACK_MS = 10_000;

  public static void install(Context context) {
    ShadowMediaCodec.CodecConfig passThrough =
        new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
    ShadowMediaCodec.addEncoder("video/avc", passThrough);
    ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);

    CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics chars = Shadow.extract(front);
    chars.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    chars.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
    chars.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
    shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", front);

    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInDirectBuffer(java.nio.ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return sizeInBytes;
      }
    });

    shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 << 20, 2 << 20, 2 << 20); // 4 KB blocks
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAYBACK_MS, 0));
  }

  /** The data Intent the capture prompt hands back on "allow". */
  public static Intent screenCaptureData() {
    Binder binder = new Binder();
    IMediaProjectionCallback[] started = new IMediaProjectionCallback[1];
    IInterface grant = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
          switch (method.getName()) {
            case "asBinder": return binder;
            case "start": started[0] = (IMediaProjectionCallback) args[0]; return null;
            case "stop": if (started[0] != null) started[0].onStop(); return null;
            case "isValid": case "canProjectVideo": return true;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "stand-in screen-capture grant";
            default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
          }
        });
    binder.attachInterface(grant, IMediaProjection.class.getName());
    Bundle extras = new Bundle();
    extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    return new Intent().putExtras(extras);
  }
}
