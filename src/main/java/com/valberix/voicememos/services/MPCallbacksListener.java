/*
 * Callbacks from MPService: the track's duration, the end of playback, and errors.
 */
package com.valberix.voicememos.services;

public interface MPCallbacksListener {
    void updateMaxValue(int maxVal);

    void onMPCompletion();

    void onMPError();
}
