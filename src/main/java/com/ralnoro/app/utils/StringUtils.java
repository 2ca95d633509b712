/*
 * True only for null or the empty string; whitespace counts as content.
 */
package com.ralnoro.app.utils;

public class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || "".equals(str);
    }
}
