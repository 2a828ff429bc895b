package com.valberix.voicememos.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

/**
 * Gives the {@link OverScroller} current velocity only where the API level supports it
 */
public class OverScrollerCompat {

    /**
     * Don't instance the util directly
     */
    private OverScrollerCompat() {
        // no-op
    }

    /**
     * This method can be called also under 14th API
     *
     * @param overScroller recollecting the scroll for animating
     * @return the scroller velocity when API level is 14 or higher, or 0 if API level is lower than 14
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static float getCurrVelocity(OverScroller overScroller) {
        float velocity = 0;
        // getCurrVelocity needs API 14; lower levels report 0 rather than calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            velocity = overScroller.getCurrVelocity();
        }
        return velocity;
    }

}
