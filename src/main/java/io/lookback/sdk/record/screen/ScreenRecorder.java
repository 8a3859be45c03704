package io.lookback.sdk.record.screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import io.lookback.sdk.experience.FileType;
import io.lookback.sdk.experience.Recording;
import io.lookback.sdk.record.base.Component;
import io.lookback.sdk.record.base.ComponentException;
import io.lookback.sdk.record.base.ErrorHandler;
import io.lookback.sdk.record.media.EncodingPipeline;
import io.lookback.sdk.record.trace.Trace;

import java.io.IOException;

/**
 * Records the screen into the recording's SCREEN file: the projection mirrors the screen onto a
 * virtual display that draws into the encoder's input surface, and the encoding pipeline loops on
 * its own thread until stop().
 */
public class ScreenRecorder implements Component {

  private final EncodingPipeline pipeline;
  private final MediaProjection mediaProjection;
  private final MediaProjection.Callback projectionCallback;
  private final Trace trace;
  private VirtualDisplay virtualDisplay;
  private Thread thread;

  private ScreenRecorder(EncodingPipeline pipeline,
                         MediaProjection mediaProjection,
                         final ErrorHandler errorHandler,
                         Trace trace) {
    this.pipeline = pipeline;
    this.mediaProjection = mediaProjection;
    this.trace = trace;
    this.projectionCallback = new MediaProjection.Callback() {
      @Override public void onStop() {
        // The system or the user ended the capture; stop() unregisters this before its own stop.
        errorHandler.error("Screen capture has been stopped.");
      }
    };
  }

  public static ScreenRecorder startScreenRecorder(ErrorHandler errorHandler,
                                                   Recording recording,
                                                   MediaProjection mediaProjection,
                                                   DisplayMetrics displayMetrics,
                                                   VideoParams videoParams,
                                                   boolean recordVoice,
                                                   Trace trace) throws ComponentException {
    trace.i("ScreenRecorder startScreenRecorder(" + videoParams + ")");
    EncodingPipeline pipeline;
    try {
      // The virtual display follows the screen's rotation inside a fixed size, so no hint.
      pipeline = EncodingPipeline.createEncodingPipeline(videoParams, recordVoice, 0,
          recording.getFile(FileType.SCREEN), errorHandler);
    } catch (IOException e) {
      trace.e(e);
      throw new ComponentException("Cannot start screen recording: " + e.getMessage(), e);
    }

    final ScreenRecorder recorder = new ScreenRecorder(pipeline, mediaProjection, errorHandler, trace);
    // A callback must be registered before capture starts (apps targeting Android 14 and later).
    mediaProjection.registerCallback(recorder.projectionCallback, null);
    recorder.virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder",
        videoParams.size.width, videoParams.size.height, displayMetrics.densityDpi,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, pipeline.getSurface(), null, null);
    recorder.thread = new Thread(new Runnable() {
      @Override public void run() {
        recorder.pipeline.loop();
      }
    }, "screen-encoding-thread");
    recorder.thread.start();
    return recorder;
  }

  /**
   * Ends the pipeline and waits for it to finish the file, then releases the display and the
   * projection.
   */
  @Override
  public void stop() {
    trace.i("ScreenRecorder stop()");
    pipeline.requestStop();
    try {
      thread.join();
    } catch (InterruptedException e) {
      trace.e(e);
    }
    // Unregistered first: releasing the display may end the projection, which is no error here.
    mediaProjection.unregisterCallback(projectionCallback);
    virtualDisplay.release();
    mediaProjection.stop();
  }
}
