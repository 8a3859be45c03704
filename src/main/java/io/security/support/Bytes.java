package io.security.support;

public abstract class Bytes {
    /** True for null or a zero-length array. */
    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}
