/*
 * Wraps an MP4 MediaMuxer that starts itself once the expected number of tracks have been added.
 * Encoders call addTrack from their format detection and then write samples to the returned index.
 * destroy stops the muxer only if it was started, and releases it in either case.
 */
package io.lookback.sdk.record.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerWrapper {
  private int audioTrackId;
  private final int maxTrackCount;

  private final MediaMuxer mediaMuxer;
  private int trackCount;
  private boolean started;

  public MediaMuxerWrapper(final File videoFile,
                           final int displayRotation,
                           final int maxTrackCount)
      throws IOException {
    this.maxTrackCount = maxTrackCount;


    mediaMuxer = new MediaMuxer(videoFile.getCanonicalPath(),
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    // Stores the display rotation as an orientation hint in the file's metadata.
    mediaMuxer.setOrientationHint(displayRotation);
    trackCount = 0;
    started = false;
  }

  public int addTrack(final MediaFormat mediaFormat) {
    // With a maximum of 2, the first add makes the count 1, the second makes it 2 and starts the
    // muxer, and a third throws.
    if (trackCount == maxTrackCount) {
      throw new IllegalStateException("Cannot add track as maxTrackCount = " +
          maxTrackCount + " has been reached.");
    }

    final int trackIndex = mediaMuxer.addTrack(mediaFormat);
    trackCount++;
    if (trackCount == maxTrackCount) {
      mediaMuxer.start();
      started = true;
    }
    return trackIndex;
  }

  public void destroy() {
    // MediaMuxer.stop is only valid after start, so the flag guards it when fewer tracks were
    // added.
    if (started) {
      mediaMuxer.stop();
    }
    mediaMuxer.release();
  }

  public void writeSampleData(final int trackIndex,
                              final ByteBuffer outputBuffer,
                              final MediaCodec.BufferInfo bufferInfo) {
    mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
  }
}
