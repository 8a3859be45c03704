/*
 * Immutable width and height pair with value equality, used for screen and camera dimensions.
 */
package io.lookback.sdk.upload.rest;

import com.google.gson.annotations.SerializedName;

import io.lookback.sdk.util.Printable;

@SuppressWarnings("unused")
public class Size extends Printable {
    @SerializedName("width") public final int width;
    @SerializedName("height") public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Size) {
            Size other = (Size) o;
            return width == other.width && height == other.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Weights height by 17 so swapped sizes usually hash apart: 1080x1920 gives
        // 1080+32640=33720, while 1920x1080 gives 1920+18360=20280.
        return width + height * 17;
    }

    @Override
    public String toString() {
        // Formats as width, x, height, for example 720x1280.
        return width + "x" + height;
    }
}
