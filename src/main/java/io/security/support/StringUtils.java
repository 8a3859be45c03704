/*
 * String helpers for null-tolerant length and whitespace checks and for trimming, with a shared
 * UTF-8 charset.
 */
package io.security.support;

import java.nio.charset.Charset;

public abstract class StringUtils {
    public static final Charset UTF8 = Charset.forName("UTF-8");


    public static boolean hasLength(CharSequence str) {
        return (str != null && str.length() > 0);
    }

    public static boolean hasLength(String str) {
        // The cast routes the call to the CharSequence overload instead of back into this one.
        return hasLength((CharSequence) str);
    }

    public static boolean hasText(CharSequence str) {
        if (!hasLength(str)) {
            return false;
        }
        int strLen = str.length();
        // Stops at the first non-whitespace char; e.g. "  a" returns true at index 2, while "   "
        // scans every char and returns false.
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasText(String str) {
        return hasText((CharSequence) str);
    }

    /**
     * Null and "" come back unchanged; whitespace is judged by Character.isWhitespace, so results
     * can differ from String.trim.
     */
    public static String trimWhitespace(String str) {
        if (hasLength(str)) {
            StringBuilder sb = new StringBuilder(str);
            // Each front deletion shifts the remaining chars, so leading whitespace is removed one
            // char at a time.
            while (sb.length() > 0 && Character.isWhitespace(sb.charAt(0))) {
                sb.deleteCharAt(0);
            }
            while (sb.length() > 0 && Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        } else {
            return str;
        }
    }


    /**
     * Trim the String as with {@link #trimWhitespace} and returns null if the result is the empty string.
     *
     * @see #trimWhitespace
     */
    public static String trimToNull(String str) {
        final String trimmed = trimWhitespace(str);
        // Both an all-whitespace string and "" become null; null input stays null.
        return "".equals(trimmed) ? null : trimmed;
    }
}
