package com.fenvara.quartzlamp.utils;

import java.util.Locale;

public class DurationUtils {
    /**
     * Formats a time in milliseconds as "mm:ss", e.g. 65000 as "01:05".
     */
    public static String getDurationString(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
