/*
 * Feeds raw microphone audio into an encoder's input buffers. The factory opens a mono 16-bit PCM
 * AudioRecord at the shared sample rate and starts it before the wrapper exists. Each step() takes
 * one free codec input buffer, reads up to 1024 bytes of PCM into it and queues it with a
 * microsecond timestamp. destroy() stops and releases only the AudioRecord; the codec is left to
 * its owner.
 */
package io.lookback.sdk.record.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import io.lookback.sdk.record.base.Constants;
import io.lookback.sdk.record.base.ErrorHandler;

import java.nio.ByteBuffer;

public class AudioRecordWrapper {
  private final MediaCodec mediaCodec;
  private final ErrorHandler errorHandler;
  private final AudioRecord audioRecord;
  /**
   * Bytes per read, i.e. at most 512 mono 16-bit samples per queued buffer.
   */
  private static final int FRAME_SIZE = 1024;

  public AudioRecordWrapper(final AudioRecord audioRecord,
                            final MediaCodec mediaCodec,
                            final ErrorHandler errorHandler) {
    this.mediaCodec = mediaCodec;
    this.errorHandler = errorHandler;
    this.audioRecord = audioRecord;
  }

  private static AudioRecord createAudioRecord() {
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int sampleRate = Constants.AUDIO_SAMPLING_RATE;

    int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    // Four times the minimum buffer lets captured audio wait longer between step() calls before
    // the recorder's internal buffer fills.
    int audioRecordMultiplier = 4;
    return new AudioRecord(
        MediaRecorder.AudioSource.DEFAULT,
        sampleRate,
        channelConfig,
        audioFormat,
        audioRecordMultiplier * minBufferSize
    );
  }

  public static AudioRecordWrapper createAudioRecordWrapper(final MediaCodec mediaCodec,
                                                            final ErrorHandler errorHandler) {
    AudioRecord audioRecord = createAudioRecord();
    audioRecord.startRecording();
    return new AudioRecordWrapper(audioRecord, mediaCodec, errorHandler);
  }

  private long presentationTime() {
    // Monotonic nanoseconds to the microseconds MediaCodec expects, e.g. 5,000,000,000 ns gives
    // 5,000,000 µs.
    return System.nanoTime() / 1000;
  }

  public void destroy() {
    audioRecord.stop();
    audioRecord.release();
  }

  public WorkerState step() {
    // Waits up to 10 ms (10,000 µs) for a free input buffer; a timeout is reported as WAITING, not
    // as an error.
    int index = mediaCodec.dequeueInputBuffer(10_000);

    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
      return WorkerState.WAITING;
    }

    if (index < 0) {
      errorHandler.error("Audio mediaCodec failed when dequeueing buffer.");
      return WorkerState.ERROR;
    }

    ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);

    int readBytes = audioRecord.read(inputBuffer, FRAME_SIZE);

    // Every error code is negative, such as ERROR_BAD_VALUE or ERROR_DEAD_OBJECT.
    if (readBytes < 0) {
      errorHandler.error("Error reading from AudioRecord.");
      return WorkerState.ERROR;
    }
    // Queues exactly the bytes read at offset 0, stamped with the current time rather than a
    // sample count.
    mediaCodec.queueInputBuffer(index, 0, readBytes, presentationTime(), 0);
    return WorkerState.WORKING;
  }

}
