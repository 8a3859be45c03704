/*
 * Moves a recording through a fixed chain of upload steps, where each ProcessingState maps to the
 * Task that runs from that state and returns the next one. The chain computes file sizes and
 * checksums, does a preflight and thumbnails, then prepares uploads and uploads the screen,
 * camera, info, views, touches, orientation and session-trace files. After the files-uploaded
 * step, a user-choice check leads to one of two paths. One path submits and then reviews; the
 * other discards. Both paths then delete local files and reach DONE. process holds the Wi-Fi lock
 * for the whole run, and exceptions from tasks go to the caller.
 */
package io.lookback.sdk.upload;

import android.net.wifi.WifiManager;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.upload.rest.UploadApiFactory;
import io.lookback.sdk.upload.task.Amazon;
import io.lookback.sdk.upload.task.CalculateChecksumsTask;
import io.lookback.sdk.upload.task.CalculateFileSizesTask;
import io.lookback.sdk.upload.task.CheckUserChoiceTask;
import io.lookback.sdk.upload.task.DeleteLocalFilesTask;
import io.lookback.sdk.upload.task.DoneTask;
import io.lookback.sdk.upload.task.EmptyFileUploadTask;
import io.lookback.sdk.upload.task.FileUploadTask;
import io.lookback.sdk.upload.task.FilesUploadedTask;
import io.lookback.sdk.upload.task.GroupDiscardTask;
import io.lookback.sdk.upload.task.GroupReviewTask;
import io.lookback.sdk.upload.task.GroupSubmitTask;
import io.lookback.sdk.upload.task.InfoFileUploadTask;
import io.lookback.sdk.upload.task.PreflightTask;
import io.lookback.sdk.upload.task.PrepareUploadsTask;
import io.lookback.sdk.upload.task.Task;
import io.lookback.sdk.upload.task.VideoThumbnailTask;
import io.lookback.sdk.upload.task.exception.BrokenRestResponseException;
import io.lookback.sdk.upload.task.exception.DiscardableTask;
import io.lookback.sdk.upload.task.exception.InputOutputException;
import io.lookback.sdk.upload.task.exception.RecoverableException;
import io.lookback.sdk.upload.task.exception.RequestRejectedException;
import io.lookback.sdk.upload.task.exception.UnexpectedRetrofitException;
import io.lookback.sdk.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Worker {
  private final WifiManager.WifiLock wifiLock;
  /**
   * Keyed by the state a recording is in; the value is the step that runs from that state. The map
   * and its task instances are built once and reused for every recording.
   */
  private final Map<ProcessingState, Task> tasks;

  public Worker(UploadApiFactory uploadApiFactory, Amazon amazon, WifiManager.WifiLock wifiLock) {
    this.wifiLock = wifiLock;
    this.tasks = createTasksMap(uploadApiFactory, amazon);
  }

  private static Map<ProcessingState, Task> createTasksMap(UploadApiFactory uploadApiFactory,
      Amazon amazon) {

    CalculateFileSizesTask calculateFileSizesTask = new CalculateFileSizesTask();
    CalculateChecksumsTask calculateChecksumsTask = new CalculateChecksumsTask();
    PreflightTask preflightTask = new PreflightTask(uploadApiFactory);
    VideoThumbnailTask videoThumbnailTask = new VideoThumbnailTask();
    PrepareUploadsTask prepareUploadsTask = new PrepareUploadsTask(uploadApiFactory);
    // Each upload task is given its file type and the state it reports when done; the screen
    // upload ends in SCREEN_UPLOADED, the key that selects the camera upload.
    FileUploadTask screenUploadTask =
        new FileUploadTask(uploadApiFactory, amazon, FileType.SCREEN, ProcessingState.SCREEN_UPLOADED);
    FileUploadTask cameraUploadTask =
        new FileUploadTask(uploadApiFactory, amazon, FileType.CAMERA, ProcessingState.CAMERA_UPLOADED);
    InfoFileUploadTask infoUploadTask =
        new InfoFileUploadTask(uploadApiFactory, amazon, ProcessingState.INFO_UPLOADED);
    EmptyFileUploadTask viewsUploadTask = new EmptyFileUploadTask(uploadApiFactory, amazon,
        FileType.VIEWS, ProcessingState.VIEWS_UPLOADED);
    EmptyFileUploadTask touchesUploadTask = new EmptyFileUploadTask(uploadApiFactory, amazon,
        FileType.TOUCHES, ProcessingState.TOUCHES_UPLOADED);
    EmptyFileUploadTask orientationUploadTask = new EmptyFileUploadTask(uploadApiFactory, amazon,
        FileType.ORIENTATION, ProcessingState.ORIENTATION_UPLOADED);
    FileUploadTask sessionTraceUploadTask = new FileUploadTask(uploadApiFactory,
        amazon, FileType.SESSION_TRACE, ProcessingState.SESSION_TRACE_UPLOADED);
    FilesUploadedTask filesUploadedTask = new FilesUploadedTask(uploadApiFactory);
    CheckUserChoiceTask checkUserChoiceTask = new CheckUserChoiceTask();
    GroupSubmitTask groupSubmitTask = new GroupSubmitTask(uploadApiFactory);
    GroupReviewTask groupReviewTask = new GroupReviewTask(uploadApiFactory);
    // This one instance serves both the review path and the discard path, keyed under
    // GROUP_REVIEWED and GROUP_DISCARDED.
    DeleteLocalFilesTask deleteLocalFilesTask = new DeleteLocalFilesTask();
    GroupDiscardTask groupDiscardTask = new GroupDiscardTask(uploadApiFactory);
    DoneTask doneTask = new DoneTask();

    Map<ProcessingState, Task> tasks = new HashMap<>();

    tasks.put(ProcessingState.EXPERIENCE_RECORDED, calculateFileSizesTask);
    tasks.put(ProcessingState.FILE_SIZES_CALCULATED, calculateChecksumsTask);
    tasks.put(ProcessingState.CHECKSUMS_CALCULATED, preflightTask);
    tasks.put(ProcessingState.PREFLIGHT, videoThumbnailTask);
    // Steps from preparing uploads through files-uploaded are wrapped by
    // DiscardableTask.discardable; the earlier local steps and the later group steps are stored
    // unwrapped.
    tasks.put(ProcessingState.THUMBNAILS_GENERATED, DiscardableTask.discardable(prepareUploadsTask));
    tasks.put(ProcessingState.PREPARE_UPLOADS, DiscardableTask.discardable(screenUploadTask));
    tasks.put(ProcessingState.SCREEN_UPLOADED, DiscardableTask.discardable(cameraUploadTask));
    tasks.put(ProcessingState.CAMERA_UPLOADED, DiscardableTask.discardable(infoUploadTask));
    tasks.put(ProcessingState.INFO_UPLOADED, DiscardableTask.discardable(viewsUploadTask));
    tasks.put(ProcessingState.VIEWS_UPLOADED, DiscardableTask.discardable(touchesUploadTask));
    tasks.put(ProcessingState.TOUCHES_UPLOADED, DiscardableTask.discardable(orientationUploadTask));
    tasks.put(ProcessingState.ORIENTATION_UPLOADED, DiscardableTask.discardable(sessionTraceUploadTask));
    tasks.put(ProcessingState.SESSION_TRACE_UPLOADED, DiscardableTask.discardable(filesUploadedTask));

    // After the uploads, USER_ACCEPTED leads to submit, review and delete, while USER_DISCARDED
    // leads to discard and delete; both then reach LOCAL_FILES_DELETED and the done task.
    tasks.put(ProcessingState.ALL_UPLOADED, checkUserChoiceTask);
    tasks.put(ProcessingState.USER_ACCEPTED, groupSubmitTask);
    tasks.put(ProcessingState.GROUP_SUBMITTED, groupReviewTask);
    tasks.put(ProcessingState.GROUP_REVIEWED, deleteLocalFilesTask);
    tasks.put(ProcessingState.USER_DISCARDED, groupDiscardTask);
    tasks.put(ProcessingState.GROUP_DISCARDED, deleteLocalFilesTask);
    // DONE has no entry because processTasks stops on DONE before any lookup.
    tasks.put(ProcessingState.LOCAL_FILES_DELETED, doneTask);

    return tasks;
  }

  /**
   * Runs tasks until a task returns null or DONE, or a state has no task, which is stored as an
   * error. Each non-null result is saved on the recording
   * before the next task runs, so a later call starts from the last state reached. A null result
   * leaves the stored state unchanged, so the same task runs first next time.
   */
  private void processTasks(Recording recording) throws BrokenRestResponseException,
      InputOutputException, RecoverableException, RequestRejectedException,
      UnexpectedRetrofitException {
    ProcessingState state = recording.getProcessingState();
    // A recording whose stored state is null or already DONE runs no task at all.
    while (state != null && state != ProcessingState.DONE) {
      Task task = tasks.get(state);
      if (task == null) {
        // Stored as a recoverable error and returned normally, not thrown, so process completes
        // and the caller's handle sees no exception.
        recording.setError("Could not get state " + state, true);
        return;
      }

      state = tasks.get(state).execute(recording);
      if (state != null) {
        recording.setProcessingState(state);
        Log.v("switched to " + state + " state.");
      }
    }
  }

  public void process(Recording recording) throws BrokenRestResponseException,
      InputOutputException, RecoverableException, RequestRejectedException,
      UnexpectedRetrofitException {
    // WifiLock is reference-counted by default, so each acquire needs its matching release; the
    // finally block keeps the count balanced even when a task throws.
    wifiLock.acquire();
    try {
      processTasks(recording);
    } finally {
      wifiLock.release();
    }
  }
}
