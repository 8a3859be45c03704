package io.lookback.sdk.record;

import io.lookback.sdk.app.GlobalState;
import io.lookback.sdk.experience.FileSizes;
import io.lookback.sdk.experience.ProcessingState;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.experience.Thumbnails;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.trace.Trace;
import io.lookback.sdk.record.trace.TraceCollector;
import io.lookback.sdk.upload.RecordingProcessor;
import io.lookback.sdk.util.Notifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects data from different recording components into recording package.
 */
public class RecordingRecorder {

  private final Recording recording;
  private final Notifier notifier;
  private final List<Component> components;
  private final TraceCollector traceCollector;
  private final RecordingProcessor recordingProcessor;

  /**
   * running guards stopAllComponents and isRecording guards stopImpl, so each stop sequence runs
   * at most once. isRecording is volatile so other threads see the change through isRecording().
   */
  private boolean running;
  private volatile boolean isRecording;

  public RecordingRecorder(Recording recording,
                           Notifier notifier,
                           RecordingProcessor recordingProcessor
                           ) throws ComponentException {
    this.recording = recording;
    this.notifier = notifier;
    components = new ArrayList<Component>();
    traceCollector = TraceCollector.createTraceCollector(recording);
    this.recordingProcessor = recordingProcessor;

    running = true;
    isRecording = true;
  }

  /**
   * Every component is stopped even if an earlier one throws, and the trace collector is stopped
   * after all of them. If several fail, a RuntimeException wins over a ComponentException, and
   * only the last one of each kind is rethrown.
   */
  private void stopAllComponents() throws ComponentException {
    if (running) {
      running = false;

      // Collect exceptions if any for a later throw
      RuntimeException runtimeException = null;
      ComponentException componentException = null;

      // Stop components
      for (Component component : components) {
        try {
          component.stop();
        } catch (ComponentException e) {
          componentException = e;
          traceCollector.e(e);
        } catch (RuntimeException e) {
          runtimeException = e;
          traceCollector.e(e);
        }
      }
      traceCollector.stop();

      // Produce a single exception, if any
      if (runtimeException != null) {
        throw runtimeException;
      } else if (componentException != null) {
        throw componentException;
      }
    }
  }

  /**
   * The error is set on the recording only after stopImpl has marked it recorded and generated
   * thumbnails. Unlike stop(), this path does not set the global recording.
   */
  private void stopWithErrorAndNotifyUser(final String message) {
    notifier.showOverlayError("Recording failed", message);
    try {
      stopImpl(false);
    } catch (ComponentException e) {
      // Can be ignored as user has been notified about the failure
    }
    recording.setError(message, false);
  }

  public void add(Component component) {
    components.add(component);
  }

  /**
   * Requests immediate stopping of recording.
   */
  public void forceStop(String message) {
    // Passing false makes stopImpl calculate file sizes.
    notifier.showOverlayError("Recording stopped", message);
    stop(false);
  }

  public Trace getTrace() {
    return traceCollector;
  }

  public boolean isRecording() {
    return isRecording;
  }

  /**
   * @param skipFileSizes If `false`, calculates the actual file sizes and sets them in the recording (which
   *                      could be slow). If `true`, the file sizes are not set.
   */
  public Recording stop(boolean skipFileSizes) {
    // The global recording is set on every call, even when recording has already stopped.
    try {
      GlobalState.globalState().setRecording(recording);
      // A ComponentException is shown to the user and not rethrown. The recording is returned
      // either way.
      stopImpl(skipFileSizes);
    } catch (ComponentException e) {
      notifier.showOverlayError("Recording failed", e.getMessage());
    }
    return recording;
  }


  /**
   * Only the first call has any effect. The processing state is set before components stop. File
   * sizes and thumbnails are only produced if stopAllComponents does not throw.
   */
  public void stopImpl(boolean skipFileSizes) throws ComponentException {
    if (isRecording) {
      isRecording = false;
      recording.setProcessingState(ProcessingState.EXPERIENCE_RECORDED);
      stopAllComponents();
      if (!skipFileSizes) {
        recording.setFileSizes(FileSizes.calculate(recording));
      }
      Thumbnails.generateThumbnails(recording);
    }
  }

  /**
   * Traces the error, reports it as an event, then notifies the user and stops.
   */
  public void stopWithError(String message) {
    traceCollector.e(message);
    GlobalState.globalState().crashReporter().reportEvent(message);
    stopWithErrorAndNotifyUser(message);
  }

  /**
   * Same as above, but reports the throwable itself to the crash reporter.
   */
  public void stopWithError(String message, Exception e) {
    traceCollector.e(message, e);
    GlobalState.globalState().crashReporter().reportThrowable(e);
    stopWithErrorAndNotifyUser(message);
  }

  public Recording stopWithMessage(final String message) {
    traceCollector.i(message);
    notifier.showOverlayError("Recording stopped", message);
    return stop(false);
  }

}
