/*
 * Drives recordings through the upload Worker on a one-thread scheduled executor, so the work
 * submitted here runs one recording at a time. enqueue resets the retry time and submits handle at
 * once. handle runs the Worker and sorts failures into three kinds. A RecoverableException stores
 * a recoverable error and schedules a retry. A TaskException stores a non-recoverable error and
 * shows a notification. Any other Throwable stores a recoverable error and goes to the crash
 * reporter. enqueueRecordingsWithRecoverableErrors re-submits every stored recording whose error
 * is recoverable.
 */
package io.lookback.sdk.upload;

import android.net.wifi.WifiManager;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.RecordingDb;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.Amazon;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.TaskException;
import io.lookback.sdk.util.Notifier;
import io.lookback.sdk.util.Time;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordingProcessor {
  final Time time = new Time();

  private final RecordingDb recordingDb;
  private final Notifier notifier;
  private final Worker worker;

  private final ScheduledThreadPoolExecutor executor;

  public RecordingProcessor(UploadApiFactory uploadApiFactory, Amazon amazon, Notifier notifier,
      WifiManager.WifiLock wifiLock, RecordingDb recordingDb) {
    this.worker = new Worker(uploadApiFactory, amazon, wifiLock);
    this.notifier = notifier;
    this.recordingDb = recordingDb;

    // A single thread means handle calls submitted here never overlap, so the Worker and its task
    // map are used from one thread at a time.
    executor = new ScheduledThreadPoolExecutor(1);
  }

  private void enqueueRetry(final Recording recording) {
    long now = time.now();
    // Delay until the stored retry time plus one second of margin; a retry time 5000 ms ahead
    // gives 6000 ms, and a time already past gives zero or less, which the executor runs without
    // delay.
    long sleepTime = recording.getNextRetryTime() - now + 1000;

    executor.schedule(new Runnable() {
      @Override public void run() {
        // Only retry if the recording still has a recoverable error and its retry time has come.
        if (recording.hasRecoverableError() && recording.getNextRetryTime() - time.now() < 1000) {
          // The 1000 ms tolerance matches the margin added to sleepTime, so a run that fires on
          // schedule passes the check above.
          handle(recording);
        }
      }
    }, sleepTime, TimeUnit.MILLISECONDS);
  }

  final void handle(Recording recording) {
    try {
      worker.process(recording);
    } catch (RecoverableException e) {
      // Flagged recoverable, so enqueueRecordingsWithRecoverableErrors will pick this recording up
      // again, besides the timed retry scheduled next.
      recording.setError(e.getMessage(), true);
      enqueueRetry(recording);
    } catch (TaskException e) {
      String message = e.getMessage();
      // Collects a space-separated path for each file type the recording has, skipping absent
      // ones, to put in the stored error text.
      String filePaths = "";
      if (recording.getFile(FileType.SCREEN) != null) {
        filePaths += recording.getFile(FileType.SCREEN).getPath() + " ";
      }
      if (recording.getFile(FileType.CAMERA) != null) {
        filePaths += recording.getFile(FileType.CAMERA).getPath() + " ";
      }
      if (recording.getFile(FileType.INFO) != null) {
        filePaths += recording.getFile(FileType.INFO).getPath() + " ";
      }
      if (recording.getFile(FileType.VIEWS) != null) {
        filePaths += recording.getFile(FileType.VIEWS).getPath() + " ";
      }
      if (recording.getFile(FileType.ORIENTATION) != null) {
        filePaths += recording.getFile(FileType.ORIENTATION).getPath() + " ";
      }
      if (recording.getFile(FileType.CAMERA_THUMBNAIL) != null) {
        filePaths += recording.getFile(FileType.CAMERA_THUMBNAIL).getPath() + " ";
      }
      if (recording.getFile(FileType.SCREEN_THUMBNAIL) != null) {
        filePaths += recording.getFile(FileType.SCREEN_THUMBNAIL).getPath() + " ";
      }
      if (recording.getFile(FileType.TOUCHES) != null) {
        filePaths += recording.getFile(FileType.TOUCHES).getPath() + " ";
      }

      // Stored with the recoverable flag false, so no retry is scheduled here; the notification
      // below shows only the exception message, not the paths.
      recording.setError(recording.getStatus() + " " + filePaths + " " + e.getMessage(), false);
      notifier.showErrorNotification("Uploading error", message);
    } catch (Throwable t) {
      // Flagged recoverable, but no timed retry is scheduled; the recording runs again only when
      // enqueueRecordingsWithRecoverableErrors is called.
      recording.setError(t.getMessage(), true);
      GlobalState.globalState().crashReporter().reportThrowable(t);
    }
  }

  public void enqueue(final Recording recording) {
    recording.resetRetryTime();
    // Runs as soon as the single thread is free, with no delay, unlike the scheduled retries.
    executor.execute(new Runnable() {
      @Override public void run() {
        handle(recording);
      }
    });
  }

  public void enqueueRecordingsWithRecoverableErrors() {
    // Errored recordings are included here; each one flagged recoverable goes back through
    // enqueue, which resets its retry time first.
    for (Recording recording : recordingDb.allRecordingsIgnoringErrors()) {
      if (recording.hasRecoverableError()) {
        enqueue(recording);
      }
    }
  }
}
