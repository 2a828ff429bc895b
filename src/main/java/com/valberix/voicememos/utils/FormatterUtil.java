package com.valberix.voicememos.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class FormatterUtil {

    /**
     * Shared static SimpleDateFormat instances are not thread safe; use them from one thread only.
     */
    public static SimpleDateFormat defaultVoiceDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static String time24Hour = "HH:mm";
    public static String timeAMPMHour = "hh:mm a";
    public static String userFriendlyDateFormat = "d/MM/yy";

    /**
     * Formats the date in user's mind, call it to get a user-rememberable date d/MM/yy hh:mm (24h or am/pm)
     *
     * @param context the Activity or Application to determine 24H format time
     * @return correct formatter
     */
    public static DateFormat getSystemDateTimeFormat(Context context) {
        // Yields "d/MM/yy HH:mm" or "d/MM/yy hh:mm a", following the device's 24 hour setting.
        StringBuilder formatTimeString = new StringBuilder(userFriendlyDateFormat).append(" ");
        if (android.text.format.DateFormat.is24HourFormat(context)) {
            formatTimeString.append(time24Hour);

        } else {
            formatTimeString.append(timeAMPMHour);
        }
        // A new formatter each call, so the result picks up a change of the 24 hour setting.
        return new SimpleDateFormat(formatTimeString.toString());
    }

}
