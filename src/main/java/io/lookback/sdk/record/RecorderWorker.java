/*
 * Owns a dedicated handler thread on which recordings are started and stopped, and holds the
 * active RecordingRecorder while one runs, null otherwise. A start either creates a new database
 * recording or, on resume, adds a sequence to GlobalState's current one. It then attaches
 * components in turn: optional camera, screen, info, touches, free space and, for
 * non-participants, the indicator and foreground handler. Errors that components report are posted
 * back onto the same thread, so stopping after an error is ordered with ordinary starts and stops.
 * If setup fails, no recorder is kept.
 */
package io.lookback.sdk.record;

import android.content.Context;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.experience.RecordingDbException;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.base.ErrorHandler;
import io.lookback.sdk.record.camera.CameraRecorder;
import io.lookback.sdk.record.freespace.FreeSpaceTracker;
import io.lookback.sdk.record.info.InfoRecorder;
import io.lookback.sdk.record.screen.IndicatorOverlay;
import io.lookback.sdk.record.screen.ScreenRecorder;
import io.lookback.sdk.record.screen.TouchesRecorder;
import io.lookback.sdk.record.start.NotificationsWorker;
import io.lookback.sdk.record.trace.Trace;
import io.lookback.sdk.service.ForegroundHandler;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Android;
import io.lookback.sdk.util.Notifier;
import io.lookback.sdk.util.Threads;

public class RecorderWorker {
  private final Context context;
  private final RecordingDb recordingDb;
  private final Notifier notifier;
  private final RecordingProcessor recordingProcessor;
  private final NotificationsWorker notificationsWorker;

  final Handler handler;
  /**
   * Written by start and stop and read through isRecording; null means nothing is recording.
   */
  private RecordingRecorder recorder;

  public RecorderWorker(Context context, RecordingDb recordingDb, Notifier notifier,
      RecordingProcessor recordingProcessor, NotificationsWorker notificationsWorker) {
    this.context = context;
    this.recordingDb = recordingDb;
    this.notifier = notifier;
    this.recordingProcessor = recordingProcessor;
    this.notificationsWorker = notificationsWorker;

    // The single thread that runLater and the error handlers post to.
    this.handler = Threads.handler("Lookback-recording-thread");
  }

  public boolean isRecording() {
    return recorder != null && recorder.isRecording();
  }

  public void runLater(Runnable runnable) {
    handler.post(runnable);
  }

  public void start(MediaProjection mediaProjection, RecordingParams params, boolean resume) {
    // A start while already recording is ignored, leaving the current recorder in place.
    if (!isRecording()) {
      // startRecorder returns null when setup fails, which leaves the worker idle.
      recorder = startRecorder(mediaProjection, params, resume);
    }
  }

  public Recording stop(boolean pause) {
    Recording recording = null;
    if (isRecording()) {
      recording = recorder.stop(pause);
    }

    // A participant on connection type 1 gets the current global recording when stopping
    if (!pause && GlobalState.globalState().isParticipant()
        && GlobalState.globalState().getConnectionType() == ConnectivityManager.TYPE_WIFI) {
      recording = GlobalState.globalState().getRecording();
    }

    // Cleared whether or not a recording was running, unlike stopWithMessage, which clears it only
    // when one was.
    this.recorder = null;
    return recording;
  }

  public Recording stopWithMessage(String message) {
    Recording recording = null;
    if (isRecording()) {
      recording = recorder.stopWithMessage(message);
      this.recorder = null;
    }
    return recording;
  }

  /**
   * Formats the profile, for example "CamcorderProfile: size=1920x1080 frameRate=30
   * bitRate=17000000"; a null profile gives the no-camera text.
   */
  private static String camcorderToString(CamcorderProfile profile) {
    if (profile == null) {
      return "No back-facing camera present.";
    } else {
      StringBuilder sb = new StringBuilder();
      sb.append("CamcorderProfile: ");
      sb.append("size=").append(profile.videoFrameWidth).append('x').append(profile.videoFrameHeight)
          .append(' ');
      sb.append("frameRate=").append(profile.videoFrameRate).append(' ');
      sb.append("bitRate=").append(profile.videoBitRate);
      return sb.toString();
    }
  }

  /**
   * Each handler is bound to the recorder it was made for, so an error reported late still stops
   * that recorder even if another has started since.
   */
  private ErrorHandler createErrorHandler(final RecordingRecorder recorder) {
    return new ErrorHandler() {
      @Override public void error(final String message) {
        handler.post(new Runnable() {
          @Override public void run() {
            recorder.stopWithError(message);
          }
        });
      }

      @Override public void error(final String message, final Exception e) {
        handler.post(new Runnable() {
          @Override public void run() {
            recorder.stopWithError(message, e);
          }
        });
      }
    };
  }

  private static void reportCamcorderProfile(Trace trace) {
    String camcorderCharacteristics =
        camcorderToString(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
    GlobalState.globalState().crashReporter().leaveBreadcrumb(camcorderCharacteristics);
    trace.i(camcorderCharacteristics);
  }

  private RecordingRecorder startRecorder(MediaProjection mediaProjection, RecordingParams params,
      boolean resume) {
    RecordingRecorder recordingRecorder = null;
    try {
      final Recording recording;
      // Resume reuses GlobalState's recording and bumps its sequence instead of creating a new
      // database row and directory.
      if (resume) {
        recording = GlobalState.globalState().getRecording();
        recording.incrementSequence();
      } else {
        try {
          // newRecording creates the row and directory; a database failure is shown as an overlay
          // error and aborts the start.
          recording = recordingDb.newRecording();
        } catch (RecordingDbException e) {
          notifier.showOverlayError("Recording failed due to db error: ", e.getMessage());
          return null;
        }

        // The upload settings from params are copied into the recording before the start
        // notification is sent with them.
        recording.setToken(params.teamToken);
        recording.setProjectId(params.projectId);
        recording.setUploadApiUrl(params.uploadApiUrl);
        recording.setTestId(params.testId);

        notificationsWorker.sendStartNotification(recording.getId(), params.teamToken,
            recording.getUploadApiUrl(), params.projectId);
      }

      final DisplayMetrics displayMetrics = Android.defaultDisplayRealMetrics(context);
      // Components are added to the recorder one by one below, in the order they are started.
      recordingRecorder = new RecordingRecorder(recording, notifier, recordingProcessor);
      ErrorHandler errorHandler = createErrorHandler(recordingRecorder);

      Trace trace = recordingRecorder.getTrace();
      trace.i("RecorderManager startRecorder(" + params.toString() + ")");
      GlobalState.globalState().crashReporter().leaveBreadcrumb(params.toString());
      reportCamcorderProfile(trace);

      // The camera is started only when the params ask for it; the screen, info, touches and
      // free-space components are always added.
      if (params.recordCamera()) {
        recordingRecorder.add(
            CameraRecorder.startCameraRecorder(context, errorHandler, recording, false,
                params.cameraInfo, trace));
      }
      recordingRecorder.add(
          ScreenRecorder.startScreenRecorder(errorHandler, recording, mediaProjection,
              displayMetrics, params.screenParams, params.recordVoice, trace));
      recordingRecorder.add(InfoRecorder.startInfoRecorder(recording, context, params, trace));
      recordingRecorder.add(TouchesRecorder.startTouchesRecorder(context));
      recordingRecorder.add(FreeSpaceTracker.startFreeSpaceTracker(recordingRecorder, trace));

      // Participants get neither the recording indicator nor the foreground handler
      if (!GlobalState.globalState().isParticipant()) {
        if (params.showRecordingIndicator) {
          recordingRecorder.add(
              IndicatorOverlay.createIndicatorOverlay(context,
                  GlobalState.globalState().activityFor().mainScreen));
        }

        recordingRecorder.add(ForegroundHandler.startForegroundHandler());
      }
    } catch (ComponentException e) {
      if (recordingRecorder != null) {
        recordingRecorder.stopWithError(e.getMessage(), e);
      }

      recordingRecorder = null;
    }

    return recordingRecorder;
  }
}
