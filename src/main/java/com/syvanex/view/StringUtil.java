package com.syvanex.view;

public final class StringUtil {

    /**
     * True when the string is not null and holds something besides whitespace.
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
