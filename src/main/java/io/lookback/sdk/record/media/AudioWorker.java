/*
 * Drains AAC-LC mono audio from a MediaCodec encoder into a track of the shared muxer.
 * createAudioWorker configures and starts the encoder. detectFormat must then be called once: it
 * blocks until the encoder reports its output format and registers the audio track with the muxer.
 * After that, step() is polled repeatedly and writes each encoded buffer to that track, reporting
 * WAITING, WORKING, FINISHED or ERROR. The encoder's input is filled by AudioRecordWrapper, which
 * receives the same codec through getMediaCodec. requestStop makes the next step return FINISHED
 * without draining any further output.
 */
package io.lookback.sdk.record.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import io.lookback.sdk.record.base.Constants;
import io.lookback.sdk.record.base.ErrorHandler;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioWorker {

  private static final String LATM_MIME_TYPE = "audio/mp4a-latm";

  private final MediaCodec mediaCodec;
  private final MediaMuxerWrapper muxer;
  private final ErrorHandler errorHandler;
  private boolean stopRequested;
  private MediaCodec.BufferInfo bufferInfo;
  /**
   * -1 means no muxer track yet; detectFormat replaces it with the index returned by addTrack.
   */
  private int trackIndex;

  public AudioWorker(final MediaCodec mediaCodec,
                     final MediaMuxerWrapper muxer,
                     final ErrorHandler errorHandler) {
    this.mediaCodec = mediaCodec;
    this.muxer = muxer;
    this.errorHandler = errorHandler;
    stopRequested = false;
    bufferInfo = new MediaCodec.BufferInfo();
    trackIndex = -1;
  }

  public static AudioWorker createAudioWorker(final MediaMuxerWrapper muxer,
                                              final ErrorHandler errorHandler
  ) throws IOException {
    MediaCodec mediaCodec;
      mediaCodec = MediaCodec.createEncoderByType(LATM_MIME_TYPE);

    MediaFormat mediaFormat = createMediaFormat();
    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    mediaCodec.start();
    return new AudioWorker(mediaCodec, muxer, errorHandler);
  }

  private static MediaFormat createMediaFormat() {
    int sampleRate = Constants.AUDIO_SAMPLING_RATE;
    MediaFormat mediaFormat = MediaFormat.createAudioFormat(LATM_MIME_TYPE, sampleRate, 1);
      mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, Constants.AUDIO_ENCODING_BIT_RATE);
    mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
    return mediaFormat;
  }

  private boolean isTrackChosen() {
    return trackIndex != -1;
  }

  private static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ignored) {
    }
  }

  public void destroy() {
    mediaCodec.stop();
    mediaCodec.release();
  }

  public WorkerState detectFormat() {
    int index;
    do {
      // Polls with a zero timeout and sleeps 10 ms between tries, with no retry limit, so it waits
      // as long as the encoder stays silent.
      index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
        sleep(10);
      }
    } while (index == MediaCodec.INFO_TRY_AGAIN_LATER);

    // The first real output must be the format change; its format registers the track, which also
    // starts the muxer once all expected tracks are added.
    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      MediaFormat mediaFormat = mediaCodec.getOutputFormat();
      trackIndex = muxer.addTrack(mediaFormat);
      return WorkerState.WORKING;
    }
    if (index < 0) {
      errorHandler.error("MediaCodec return error status = " + index);
      return WorkerState.ERROR;
    }
    // Any encoded buffer arriving before the format is known cannot be written, so it is reported
    // as an error.
    errorHandler.error("Got normal buffer when expected FORMAT_CHANGED");
    return WorkerState.ERROR;
  }

  public MediaCodec getMediaCodec() {
    return mediaCodec;
  }

  public void requestStop() {
    if (!stopRequested) {
      stopRequested = true;
    }
  }

  public WorkerState step() {
    // Checked before dequeuing, so once a stop is requested no further encoded output is written.
    if (stopRequested) {
      return WorkerState.FINISHED;
    }

    int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
      return WorkerState.WAITING;
    }

    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      errorHandler.error("Format of encoded stream changed twice.");
      return WorkerState.ERROR;
    }

    if (index < 0) {
      errorHandler.error("MediaCodec return error status = " + index);
      return WorkerState.ERROR;
    }

    ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);

    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
      // The codec config data was pulled out and fed to the muxer when we got
      // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
      bufferInfo.size = 0;
    }

    if (bufferInfo.size != 0) {
      if (!isTrackChosen()) {
        errorHandler.error("Muxer hasn't been configured/started yet.");
        return WorkerState.ERROR;
      }
      ((Buffer) outputBuffer).position(bufferInfo.offset);
      ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
      muxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
    }

    // Every dequeued buffer goes back to the codec, whether or not it was written.
    mediaCodec.releaseOutputBuffer(index, false);

    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
      // End of stream arriving before any stop request counts as an encoder failure.
      if (!stopRequested) {
        errorHandler.error("Encoding failed due "
            + "to unexpected END_OF_STREAM flag.");
        return WorkerState.ERROR;
      } else {
        return WorkerState.FINISHED;
      }
    }

    return WorkerState.WORKING;
  }

}
