/*
 * Turns recording commands into Runnables and queues them on RecorderWorker's thread, so start,
 * stop, pause, screen-off and shutdown handling run one at a time in the order they were queued.
 * Start and stop post a RecordingStateEvent on the UI bus after the worker acts. When a stop hands
 * back a recording, a preview screen is started for it. The screen-off path posts that launch to
 * the main looper at the front of its queue. A participant is shown a preview flagged to remove
 * the bubble, or none at all after a normal stop.
 */
package io.lookback.sdk.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.os.Handler;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.ui.StoredSettings;
import io.lookback.sdk.ui.bus.RecordingStateEvent;
import io.lookback.sdk.ui.bus.UiBus;

public class Recorder {
  final RecorderWorker worker;

  final StoredSettings settings;

  final UiBus uiBus;

  public Recorder(RecorderWorker worker, StoredSettings settings, UiBus uiBus) {
    this.worker = worker;
    this.settings = settings;
    this.uiBus = uiBus;
  }

  /**
   * The preview activity class comes from GlobalState; the recording is identified only by its id
   * in the intent extra.
   */
  final Intent createPreviewIntent(final Recording recording, final Context context) {
    Class previewScreen = GlobalState.globalState().activityFor().previewScreen;
    Intent intent = new Intent(context, previewScreen);
    intent.putExtra("io.lookback.awesome.ui.PreviewActivity.experienceId", recording.getId());
    return intent;
  }

  private Runnable onScreenOffRunnable(final Context context) {
    return new Runnable() {
      @Override public void run() {

        // For a non-participant, the recording is stopped only when it is running and the stored
        // setting asks for a stop on screen-off.
        if (!GlobalState.globalState().isParticipant()) {
          if (worker.isRecording() && settings.shouldStopRecordingWhenScreenOff()) {
            final Recording recording =
                worker.stopWithMessage("Recording stopped because device screen has been locked.");
            if (recording != null) {
              // Launched on the main looper at the front of its queue, so the preview opens before
              // other pending main-thread work; NEW_TASK and CLEAR_TASK start it as the only
              // activity of a fresh task.
              new Handler(context.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override public void run() {
                  Intent intent = createPreviewIntent(recording, context);
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                  context.startActivity(intent);
                }
              });
            }
          }
        }
        else if (isRecording()) {
          worker.stop(false);
          // if recording has stopped, throw up preview screen on the main thread
          new Handler(context.getMainLooper()).postAtFrontOfQueue(new Runnable() {
            @Override public void run() {
              Class previewScreen = GlobalState.globalState().activityFor().previewScreen;
              Intent intent = new Intent(context, previewScreen);
              intent.putExtra("removeBubble", true);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              context.startActivity(intent);
            }
          });
        }
      }
    };
  }

  private Runnable onShutdownRunnable() {
    return new Runnable() {
      @Override public void run() {
        if (worker.isRecording()) {
          worker.stop(false);
        }
      }
    };
  }

  private Runnable startRecordingRunnable(final MediaProjection mediaProjection,
      final RecordingParams params, final boolean resume) {
    return new Runnable() {
      @Override public void run() {
        worker.start(mediaProjection, params, resume);
        uiBus.post(new RecordingStateEvent());
      }
    };
  }

  private Runnable stopRecordingRunnable(final Context context, final boolean pause) {
    return new Runnable() {
      @Override public void run() {
        // With pause true the worker keeps GlobalState's recording so a later resume can add a
        // sequence to it.
        final Recording recording = worker.stop(pause);
        uiBus.post(new RecordingStateEvent());

        // Flick through to preview screen
        if (!GlobalState.globalState().isParticipant() && recording != null && context != null) {
          Intent intent = createPreviewIntent(recording, context);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      }
    };
  }

  /**
   * Reads the worker's state directly on the calling thread instead of going through the queue.
   */
  public boolean isRecording() {
    return worker.isRecording();
  }

  public void onScreenOff(Context context) {
    worker.runLater(onScreenOffRunnable(context));
  }

  public void onShutdown() {
    worker.runLater(onShutdownRunnable());
  }

  public void pauseRecording(Context context) {
    worker.runLater(stopRecordingRunnable(context, true));
  }

  public void resumeRecording(MediaProjection mediaProjection, RecordingParams params) {
    worker.runLater(startRecordingRunnable(mediaProjection, params, true));
  }

  public void startRecording(MediaProjection mediaProjection, RecordingParams params) {
    worker.runLater(startRecordingRunnable(mediaProjection, params, false));
  }

  public void stopRecording(Context context) {
    worker.runLater(stopRecordingRunnable(context, false));
  }
}
