package com.quadenor.core.utils;

import java.util.List;

public class StringUtils {

    /**
     * Pads the string on the left with the given character up to the given length
     */
    public static String pad(String str, int length, char padChar) {
        StringBuilder padded = new StringBuilder();
        for (int i = str.length(); i < length; i++) {
            padded.append(padChar);
        }
        return padded.append(str).toString();
    }

    public static String join(char separator, List<String> strings) {
        return String.join(String.valueOf(separator), strings);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
