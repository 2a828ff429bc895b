package com.valberix.voicememos.utils;

import android.os.SystemClock;
import android.util.Log;

import com.valberix.voicememos.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes to android.util.Log; info, debug and timings only in a debuggable build.
 */
public class LogUtil {

    /**
     * Start of each running timing, by its name.
     */
    private static final Map<String, Long> timeStarts = new HashMap<>();

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logInfo(String tag, String message) {
        if (Application.isDebuggable()) {
            Log.i(tag, message);
        }
    }

    public static void logDebug(String tag, String message) {
        if (Application.isDebuggable()) {
            Log.d(tag, message);
        }
    }

    public static void logTimeStart(String tag, String name) {
        timeStarts.put(name, SystemClock.elapsedRealtime());
    }

    /**
     * Logs the time since logTimeStart of the same name.
     */
    public static void logTimeStop(String tag, String name) {
        Long start = timeStarts.remove(name);
        if (start != null) {
            logDebug(tag, name + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
