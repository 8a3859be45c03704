/*
 * Writes the recording's INFO file as JSON at start and updates it with durations at stop.
 * startInfoRecorder builds an Info from app, device, locale, network and recording parameters,
 * writes it, and only then stamps the start time. stop() re-reads the file rather than keeping the
 * Info in memory, so fields written to it in between are kept. It then sets both duration fields,
 * writes the file back, and stores the end time and whole-second duration on the Recording. IO
 * failures are logged and rethrown as ComponentException.
 */
package io.lookback.sdk.record.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.lookback.sdk.app.SdkSettings;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.RecordingParams;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.camera.CameraInfo;
import io.lookback.sdk.record.trace.Trace;
import io.lookback.sdk.upload.rest.Info;
import io.lookback.sdk.util.Android;
import io.lookback.sdk.util.Json;

import java.io.IOException;
import java.util.Locale;

import lombok.SneakyThrows;

public class InfoRecorder implements Component {

  private final Recording recording;
  private final Context context;
  private final Trace trace;
  /**
   * Set by start(), which the factory always calls, so stop() measures from this moment.
   */
  private long startTimeMillis;

  private InfoRecorder(Recording recording, Context context, Trace trace) {
    this.recording = recording;
    this.context = context;
    this.trace = trace;
  }

  private Info collectAtStart(Recording recording, Context context, RecordingParams recordingParams
  ) {
    final Info info = new Info();
    final AppInfo app = new AppInfo(context);
    info.userName = recordingParams.userEmail;
    info.applicationBundleId = app.packageName();
    info.applicationDisplayName = app.displayName();
    info.applicationVersion = app.versionName();
    // Whole seconds since the epoch, truncated: 12,999 ms gives 12.
    info.startedAt = System.currentTimeMillis() / 1000;
    info.screenSize = recordingParams.screenParams.size;
    CameraInfo cameraInfo = recordingParams.cameraInfo;
    // Recordings without a camera leave cameraSize null.
    info.cameraSize = cameraInfo == null ? null : cameraInfo.videoParams().size;
    info.mightBeCorrupted = false;
    info.screenFramerateLimit = recordingParams.screenParams.fps;
    info.device = Build.DEVICE;
    info.deviceBeingRecorded.deviceModel = Build.MODEL;
    info.deviceBeingRecorded.operatingSystemVersion = Build.VERSION.RELEASE;
    info.deviceBeingRecorded.platform = "android";
    info.userLanguage = Locale.getDefault().toString();
    info.connectionTypeAtSessionStart = Connection.getConnectionType(context);
    info.udid = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    info.lookbackLibraryVersion = SdkSettings.SDK_VERSION;
    if (Android.isAwesomeMode(context)) {
      info.lookbackLibraryVariant = SdkSettings.LIBRARY_VARIANT_AWESOME_MODE;
    } else {
      info.lookbackLibraryVariant = SdkSettings.LIBRARY_VARIANT_SDK;
    }
    info.sessionGroupID = recording.getId();
    info.sequence = recording.getSequence();
    return info;
  }

  @SneakyThrows
  private Info readFromFile() {
    try {
      return readInfo(recording);
    } catch (IOException e) {
      trace.e(e);
      throw new ComponentException("Error reading from INFO file.", e);
    }
  }

  /**
   * Static so other code can load a recording's INFO file without an InfoRecorder.
   */
  public static Info readInfo(Recording recording) throws IOException {
    return Json.read(recording.getFile(FileType.INFO), Info.class);
  }

  private void start(RecordingParams recordingParams) {
    Info info = collectAtStart(recording, context, recordingParams);
    trace.v(info.toString());
    writeToFile(info);
    // Taken after the file is written, so the measured duration excludes collecting and writing
    // the info.
    startTimeMillis = System.currentTimeMillis();
  }

  public static InfoRecorder startInfoRecorder(final Recording recording,
                                               final Context context,
                                               final RecordingParams recordingParams,
                                               final Trace trace) {
    trace.i("InfoRecorder startInfoRecorder()");
    final InfoRecorder infoRecorder = new InfoRecorder(recording, context, trace);
    infoRecorder.start(recordingParams);
    return infoRecorder;
  }


  public static void writeInfo(Recording recording, Info info) throws IOException {
    Json.write(info, recording.getFile(FileType.INFO));
  }

  @SneakyThrows
  private void writeToFile(Info info) {
    try {
      writeInfo(recording, info);
    } catch (IOException e) {
      trace.e(e);
      throw new ComponentException("Error writing to INFO file.", e);
    }
  }

  @Override
  public void stop() {
    trace.v("InfoRecorder stop()");
    Info info = readFromFile();
    long endTimeMillis = System.currentTimeMillis();
    // Milliseconds to fractional seconds, e.g. 90,500 ms gives 90.5, while setRecordingDuration
    // below truncates it to 90.
    double duration = (endTimeMillis - startTimeMillis) / 1000.0;
    info.totalDuration = duration;
    info.duration = duration;
    writeToFile(info);
    recording.setRecordingTime(endTimeMillis);
    recording.setRecordingDuration((long) duration);
  }
}
