/*
 * Turns a duration in milliseconds into display text: a minutes:seconds clock, an
 * hours:minutes:seconds clock, or a spelled-out title built from the app's hour, minute and second
 * string resources. All three use integer division, so leftover milliseconds are dropped, and
 * values under 10 get a leading zero.
 */
package com.valberix.voicememos.utils;

import android.content.Context;

import com.valberix.voicememos.R;

public class MediaUtil {
    /**
     * Makes an mediaMinutesTime from millis
     *
     * @param currentMilliseconds
     * @return mediaMinutesTime
     */
    public static String mediaMinutesTime(final long currentMilliseconds) {
        long minutes, seconds;
        // Minutes are not reduced modulo 60, so long recordings keep counting: 3,725,000 ms gives
        // 62 minutes and 5 seconds, printed "62:05".
        minutes = (currentMilliseconds / (1000 * 60));
        StringBuffer time = new StringBuffer()
                .append(minutes < 10 ? "0" + minutes : minutes)
                .append(":");
        seconds = (currentMilliseconds % (1000 * 60)) / 1000;
        time.append(seconds < 10 ? "0" + seconds : seconds);
        return time.toString();
    }

    /**
     * Makes an mediaHoursTime from millis
     *
     * @param currentMilliseconds
     * @return mediaHoursTime
     */
    public static String mediaHoursTime(final long currentMilliseconds) {
        long hours, minutes, seconds;
        hours = currentMilliseconds / (1000 * 60 * 60);
        StringBuffer time = new StringBuffer()
                .append(hours < 10 ? "0" + hours : hours)
                .append(":");
        // Here minutes wrap at 60 because hours take the rest: 3,725,000 ms gives "01:02:05".
        minutes = (currentMilliseconds / (1000 * 60)) % 60;
        time.append(minutes < 10 ? "0" + minutes : minutes)
                .append(":");
        seconds = (currentMilliseconds % (1000 * 60)) / 1000;
        time.append(seconds < 10 ? "0" + seconds : seconds);
        return time.toString();
    }

    /**
     * Makes an mediaHoursTime from millis like a title 22 hours 59 minutes 00 seconds
     *
     * @param currentMilliseconds
     * @param context
     * @return mediaHoursTime for a title
     */
    public static String mediaHoursTimeTitle(final long currentMilliseconds, final Context context) {
        long hours, minutes, seconds;
        StringBuffer time = new StringBuffer();
        // Hours and minutes are appended only when above zero, while seconds always appear. For
        // 3,605,000 ms this gives hours 1, minutes 0 and seconds 5, so the minute part is left
        // out.
        if ((hours = (currentMilliseconds / (1000 * 60 * 60))) > 0) {
            time.append(hours < 10 ? "0" + hours : hours)
                    .append(" ").append(context.getResources().getString(R.string.hour)).append(" ");
        }
        if ((minutes = (currentMilliseconds / (1000 * 60)) % 60) > 0) {
            time.append(minutes < 10 ? "0" + minutes : minutes)
                    .append(" ").append(context.getResources().getString(R.string.minute)).append(" ");
        }
        seconds = (currentMilliseconds % (1000 * 60)) / 1000;
        time.append(seconds < 10 ? "0" + seconds : seconds)
                .append(" ").append(context.getResources().getString(R.string.second));
        return time.toString();
    }

}
