/*
 * Sends each tracked user action to Firebase Analytics as a SELECT_CONTENT event. The constructor
 * gets the analytics instance once from the given context. Every log method then builds a new
 * Bundle whose ITEM_ID, ITEM_NAME and METHOD parameters name the action, and passes it to
 * logEvent. Only the mark-navigation method varies METHOD, taking it from the caller; the nested
 * constants give the values it expects.
 */
package com.valberix.voicememos.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's user actions as {@link FirebaseAnalytics} events
 */
public class FirebaseAnalyticsLog {

    /**
     * Set once in the constructor and used by every log method.
     */
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Any Activity or Application context works, since only getInstance reads it; this class keeps
     * no field for the context.
     */
    public FirebaseAnalyticsLog(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * ITEM_ID, ITEM_NAME and METHOD all carry the same literal; the other fixed-action methods
     * below follow this pattern, each with its own name.
     */
    public void logStartRecording() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "START_RECORDING");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "START_RECORDING");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "START_RECORDING");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logAddMarkInRecording() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ADD_MARK_IN_RECORDING");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ADD_MARK_IN_RECORDING");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "ADD_MARK_IN_RECORDING");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logAddMarkOnPreview() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ADD_MARK_ON_PREVIEW");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ADD_MARK_ON_PREVIEW");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "ADD_MARK_ON_PREVIEW");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * ITEM_ID and ITEM_NAME stay fixed while METHOD records how the user moved. Pass one of the
     * NavigationConstants values, so NEXT gives METHOD "NEXT"; any other string is stored as
     * given.
     */
    public void logMoveToMark(String howToMove) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "MOVE_TO_MARK");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MOVE_TO_MARK");
        bundle.putString(FirebaseAnalytics.Param.METHOD, howToMove);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logCleanMemos() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CLEAN_MEMOS");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "CLEAN_MEMOS");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "CLEAN_MEMOS");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logShare() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SHARE");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SHARE");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "SHARE");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logPathToFile() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PATH_TO_FILE");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "PATH_TO_FILE");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "PATH_TO_FILE");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * A new Bundle is built on each call, so no parameters carry over from one event to the next.
     */
    public void logDelete() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "DELETE");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "DELETE");
        bundle.putString(FirebaseAnalytics.Param.METHOD, "DELETE");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Values for the howToMove argument of logMoveToMark. The constant START holds the string
     * "FIRST", so events carry FIRST rather than START.
     */
    public interface NavigationConstants {
        /**
         * Go to the first record
         */
        String START = "FIRST";
        /**
         * Go to the last record
         */
        String LAST = "LAST";
        /**
         * Switch to the next record
         */
        String NEXT = "NEXT";
        /**
         * Switch to the previous record
         */
        String PREV = "PREV";
    }

}
