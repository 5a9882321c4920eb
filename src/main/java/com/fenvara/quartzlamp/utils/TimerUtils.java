package com.fenvara.quartzlamp.utils;

import com.fenvara.quartzlamp.application.MyApplication;

import java.util.Calendar;
import java.util.Locale;

public class TimerUtils {
    /**
     * Formats a timer as "hh:mm", two digits each.
     */
    public static String getTimerString(int hour, int min) {
        return String.format(Locale.ROOT, "%02d:%02d", hour, min);
    }

    /**
     * Sets the lamps' clock to the phone's, in the timer's frame style: hour (0-23), minute,
     * second and day of the week, 1 Monday to 7 Sunday.
     */
    public static void updatePhoneTimerToLight() {
        Calendar calendar = Calendar.getInstance();
        // Calendar counts Sunday 1 to Saturday 7.
        int week = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        MyApplication.getInstance().write(new byte[]{0x7e, 0x08, (byte) 0x83,
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) week, 0x00, (byte) 0xef});
    }
}
