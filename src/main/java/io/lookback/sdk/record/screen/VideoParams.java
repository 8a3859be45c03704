package io.lookback.sdk.record.screen;

import android.content.Context;
import android.util.DisplayMetrics;

import io.lookback.sdk.upload.rest.Size;
import io.lookback.sdk.util.Android;

/**
 * Size, frame rate and bit rate of one recorded video.
 */
public class VideoParams {

  private static final int SCREEN_FPS = 30;
  /**
   * 4 * 1024 * 1024 = 4194304 bit/s for the full screen size.
   */
  private static final int SCREEN_BIT_RATE = 4 * 1024 * 1024;

  public final Size size;
  public final int fps;
  public final int bitRate;

  public VideoParams(Size size, int fps, int bitRate) {
    this.size = size;
    this.fps = fps;
    this.bitRate = bitRate;
  }

  /**
   * The display's real size in pixels, including system decorations.
   */
  public static VideoParams screenVideoParams(Context context) {
    DisplayMetrics metrics = Android.defaultDisplayRealMetrics(context);
    return new VideoParams(new Size(metrics.widthPixels, metrics.heightPixels), SCREEN_FPS,
        SCREEN_BIT_RATE);
  }

  /**
   * Half the width and height; the bit rate falls with the pixel count, to a quarter.
   */
  public VideoParams withHalfSize() {
    return new VideoParams(new Size(size.width / 2, size.height / 2), fps, bitRate / 4);
  }

  @Override
  public String toString() {
    return "size=" + size + " fps=" + fps + " bitRate=" + bitRate;
  }
}
