/*
 * Makes still-image thumbnails for a recording's screen and camera videos. Each one is taken from
 * the video by the platform's ThumbnailUtils, scaled to 256 pixels high with the aspect ratio
 * kept, and written as a PNG next to the recording's other files. A thumbnail is skipped when its
 * video is missing or the thumbnail file already exists, so repeated calls do no extra work.
 */
package io.lookback.sdk.experience;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import io.lookback.sdk.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Thumbnails {
  private static final int THUMBNAIL_KIND = MediaStore.Images.Thumbnails.MINI_KIND;
  private static final int THUMBNAIL_SIZE = 256;

  private static void generateThumbnail(Recording recording, FileType source, FileType target) {
    File sourceFile = recording.getFile(source);
    if (!sourceFile.exists()) {
      return;
    }

    File targetFile = recording.getFile(target);
    if (targetFile.exists()) {
      return;
    }

    // createVideoThumbnail returns null when no frame can be decoded, and then no file is written.
    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(sourceFile.toString(), THUMBNAIL_KIND);
    if (thumbnail != null) {
      // Width follows the source aspect ratio using integer math; a 1080x1920 frame gives 1080 *
      // 256 / 1920 = 144, so the result is 144x256.
      int width = thumbnail.getWidth() * THUMBNAIL_SIZE / thumbnail.getHeight();
      thumbnail = Bitmap.createScaledBitmap(thumbnail, width, THUMBNAIL_SIZE, false);

      storeBitmap(thumbnail, targetFile);
    }
  }

  public static void generateThumbnails(Recording recording) {
    generateThumbnail(recording, FileType.SCREEN, FileType.SCREEN_THUMBNAIL);
    generateThumbnail(recording, FileType.CAMERA, FileType.CAMERA_THUMBNAIL);
  }

  private static void storeBitmap(Bitmap bitmap, File file) {
    try {
      FileOutputStream f = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 85, f);
      f.close();
    } catch (IOException e) {
      // A failed write is only logged, so callers never see thumbnail errors.
      Log.v("Could not store thumbnail.");
    }
  }
}
