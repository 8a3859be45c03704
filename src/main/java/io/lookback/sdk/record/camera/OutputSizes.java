package io.lookback.sdk.record.camera;

import io.lookback.sdk.upload.rest.Size;
import io.lookback.sdk.util.Android;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks an output size for MediaRecorder so that sizes are not too small or too big.
 */
public class OutputSizes {

  private static final int MINIMAL_WIDTH = 350;

  /**
   * Needs a non-empty list, which findOptimalSize checks first. On equal pixel counts the earlier
   * size wins.
   */
  private static Size findBiggestSize(List<Size> sizes) {
    Size result = sizes.get(0);
    for (Size size : sizes) {
      if (pixelCount(size) > pixelCount(result)) {
        result = size;
      }
    }
    return result;
  }

  public static Size findOptimalSize(List<Size> sizes) {
    if (sizes.isEmpty())
      return null;

    // Start from the biggest size and pick the smallest one with the same aspect ratio
    // that is still wider than the minimal width.
    final Size biggestSize = findBiggestSize(sizes);

    Size result = findOptimalSizeWithAspectRatio(sizes, biggestSize);

    // If the result is taller than 1080, choose again among sizes with a 4:3 aspect ratio.
    if (result.height > 1080) {
      result = findOptimalSizeWithAspectRatio(sizes, new Size(4000, 3000));
    }

    return result;
  }

  private static Size findOptimalSizeWithAspectRatio(List<Size> sizes, Size biggestSize) {
    List<Size> sameAspectRatio = sizesWithAspectRatio(sizes, biggestSize);

    return findSmallerSizeWithWidthGreaterThanMin(sameAspectRatio, biggestSize, MINIMAL_WIDTH);
  }

  /**
   * Both comparisons are strict, so a width of exactly 350 is not accepted. Example: 16:9 widths
   * 1920, 1280, 640 and 320 with 1920 as the biggest give 640.
   */
  private static Size findSmallerSizeWithWidthGreaterThanMin(List<Size> sizes, Size biggestSize, int minimalWidth) {
    Size result = biggestSize;
    for (Size size : sizes) {
      if (minimalWidth < size.width && size.width < result.width) {
        result = size;
      }
    }
    return result;
  }

  private static long pixelCount(Size size) {
    // Casting to long before multiplying keeps large sizes from overflowing int.
    return (long)size.width * size.height;
  }

  private static List<Size> sizesWithAspectRatio(List<Size> sizes, Size biggestSize) {
    List<Size> sameAspectRatio = new ArrayList<Size>();
    for (Size size : sizes) {
      if (Android.equalAspectRatio(size, biggestSize)) {
        sameAspectRatio.add(size);
      }
    }
    return sameAspectRatio;
  }
}
