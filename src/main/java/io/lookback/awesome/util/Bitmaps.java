package io.lookback.awesome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Bitmaps {
    /**
     * Returns null when the bytes are not an image BitmapFactory can decode.
     */
    public static Bitmap decodeBitmapFromByteArray(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
