package com.sonyericsson.photomate;

/**
 * General configuration data used about everywhere.
 */
public final class Config {

    /** Length of the line separator */
    public static final int newlineLength = "\r\n".length();

    /**
     * Indexed in parallel with ScreenLayout.shortcutKeys.
     */
    public static String[] shortcutValues;
}
