package io.lookback.sdk.record.media;

import android.media.MediaRecorder;
import android.view.Surface;

import io.lookback.sdk.record.base.Constants;
import io.lookback.sdk.record.base.ErrorHandler;
import io.lookback.sdk.record.screen.VideoParams;

import java.io.File;
import java.io.IOException;

/**
 * MediaRecorder with a surface video source (and the microphone when asked), writing H.264/AAC
 * MPEG-4. It is started before anything draws into getSurface().
 */
public class MediaRecorderWrapper implements AvRecorder {

  private final MediaRecorder mediaRecorder;
  private final ErrorHandler errorHandler;
  private boolean stopped;

  private MediaRecorderWrapper(final MediaRecorder mediaRecorder, final ErrorHandler errorHandler) {
    this.mediaRecorder = mediaRecorder;
    this.errorHandler = errorHandler;
    stopped = false;
  }

  public static MediaRecorderWrapper startMediaRecorderWrapper(final VideoParams videoParams,
                                                               final boolean recordMicrophone,
                                                               final int orientationHint,
                                                               final File file,
                                                               final ErrorHandler errorHandler)
      throws IOException {
    MediaRecorder recorder = new MediaRecorder();
    // Sources first, then the output format, then encoders and their settings.
    if (recordMicrophone) {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    }
    recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
    recorder.setOutputFile(file.getCanonicalPath());
    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    recorder.setVideoSize(videoParams.size.width, videoParams.size.height);
    recorder.setVideoFrameRate(videoParams.fps);
    recorder.setVideoEncodingBitRate(videoParams.bitRate);
    if (recordMicrophone) {
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setAudioEncodingBitRate(Constants.AUDIO_ENCODING_BIT_RATE);
      recorder.setAudioSamplingRate(Constants.AUDIO_SAMPLING_RATE);
    }
    recorder.setOrientationHint(orientationHint);
    recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
      @Override public void onError(MediaRecorder mr, int what, int extra) {
        errorHandler.error("MediaRecorder error: what=" + what + " extra=" + extra);
      }
    });

    try {
      recorder.prepare();
    } catch (IOException e) {
      recorder.release();
      throw e;
    }
    recorder.start();
    return new MediaRecorderWrapper(recorder, errorHandler);
  }

  @Override
  public Surface getSurface() {
    return mediaRecorder.getSurface();
  }

  /**
   * MediaRecorder.stop throws when nothing valid was recorded; that is reported as an error and
   * the recorder is released either way.
   */
  @Override
  public void stop() {
    if (!stopped) {
      stopped = true;
      try {
        mediaRecorder.stop();
      } catch (RuntimeException e) {
        errorHandler.error("Camera video could not be finished: " + e.getMessage(), e);
      }
      mediaRecorder.release();
    }
  }
}
