/*
 * Builds and runs the video and optional audio encoding chain that writes into one MP4 file.
 * createEncodingPipeline sizes the muxer for one or two tracks and creates either real audio
 * components or no-op ones, depending on shouldRecordAudio. loop() runs on the calling thread
 * until the work ends. It first registers tracks through detectFormat, then repeatedly steps the
 * audio source, audio encoder and video encoder until an error or until both encoders finish.
 * Finally it destroys every component. requestStop may come from another thread; it sets a
 * volatile flag that the loop turns into stop requests on both encoders.
 */
package io.lookback.sdk.record.media;

import android.view.Surface;

import io.lookback.sdk.record.base.ErrorHandler;
import io.lookback.sdk.record.screen.VideoParams;

import java.io.File;
import java.io.IOException;

public class EncodingPipeline {

  private final VideoWorker videoWorker;
  private final AudioWorker audioWorker;
  private final AudioRecordWrapper audioRecord;
  private final MediaMuxerWrapper muxer;
  private volatile boolean stopRequested;

  private EncodingPipeline(final VideoWorker videoWorker,
                           final AudioWorker audioWorker,
                           final AudioRecordWrapper audioRecord,
                           final MediaMuxerWrapper muxer
  ) {
    this.videoWorker = videoWorker;
    this.audioWorker = audioWorker;
    this.audioRecord = audioRecord;
    this.muxer = muxer;
  }

  public static EncodingPipeline createEncodingPipeline(final VideoParams videoParams,
                                                        final boolean shouldRecordAudio,
                                                        final int orientation,
                                                        final File videoFile,
                                                        final ErrorHandler errorHandler)
      throws IOException {

    MediaMuxerWrapper muxer = null;
    VideoWorker videoWorker = null;
    AudioWorker audioWorker;
    AudioRecordWrapper audioRecordWrapper;
    // Two tracks with audio, one without; the muxer starts only after this many addTrack calls.
    final int maxTrackCount = (shouldRecordAudio ? 1 : 0) + 1;

    try {
      muxer = new MediaMuxerWrapper(videoFile, orientation, maxTrackCount);
      videoWorker = new VideoWorker(muxer, videoParams, errorHandler);

      if (shouldRecordAudio) {
        audioWorker = AudioWorker.createAudioWorker(muxer, errorHandler);
        audioRecordWrapper = AudioRecordWrapper.createAudioRecordWrapper(
            audioWorker.getMediaCodec(),
            errorHandler
        );
      } else {
        audioWorker = new DummyAudioWorker();
        audioRecordWrapper = new DummyAudioRecordWrapper();
      }
    } catch (final IOException e) {
      // On failure, releases the video worker and muxer if they were already built, then rethrows.
      if (videoWorker != null) {
        videoWorker.destroy();
      }
      if (muxer != null) {
        muxer.destroy();
      }
      throw e;
    }

    return new EncodingPipeline(videoWorker, audioWorker, audioRecordWrapper, muxer);
  }

  private void loopImpl() {
    while (true) {
      WorkerState audioRecorderState = audioRecord.step();
      WorkerState audioState = audioWorker.step();
      WorkerState videoState = videoWorker.step();

      // Sleeps 20 ms only when all three stages report WAITING, so the loop does not spin while
      // idle.
      if (audioRecorderState == WorkerState.WAITING &&
          audioState == WorkerState.WAITING &&
          videoState == WorkerState.WAITING) {
        sleep(20);
      }

      if (audioRecorderState == WorkerState.ERROR ||
          audioState == WorkerState.ERROR ||
          videoState == WorkerState.ERROR) {
        // In error case, lets stop the loop as quickly as possible.
        return;
      }

      // Without audio, the no-op audio worker reports FINISHED after requestStop, so the loop ends
      // when the video finishes.
      if (audioState == WorkerState.FINISHED && videoState == WorkerState.FINISHED) {
        // Both encoding workers are done, so the loop is done as well.
        return;
      }

      if (stopRequested) {
        // Only the encoding workers are asked to stop; the audio record is destroyed by
        // loop() once this method returns.
        videoWorker.requestStop();
        audioWorker.requestStop();
        // Though not needed, let's clear stopRequested.
        stopRequested = false;
      }
    }
  }

  private static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
    }
  }

  public Surface getSurface() {
    return videoWorker.getInputSurface();
  }

  public void loop() {
    // Both formats are detected first so that all tracks are added and the muxer is started before
    // any sample is written. If either detection fails, the step loop is skipped but cleanup still
    // runs.
    WorkerState audioState = audioWorker.detectFormat();
    WorkerState videoState = videoWorker.detectFormat();
    if (audioState != WorkerState.ERROR && videoState != WorkerState.ERROR) {
      loopImpl();
    }

    // The loop drives the workers, so it is responsible for cleaning them up.
    audioRecord.destroy();
    // The audio source is destroyed first, before the encoder it feeds.
    audioWorker.destroy();
    videoWorker.destroy();
    muxer.destroy();
  }

  public void requestStop() {
    stopRequested = true;
  }
}
