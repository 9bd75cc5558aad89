package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * Text helpers of the engine.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Null for a missing entry or the text "null", else the text.
     */
    public static String parseNullable(final String s) {
        return (s == null || s.equals("null")) ? null : s;
    }
}
