package com.valberix.voicememos.utils;

/**
 * Contain all the extra constants which are using in the activities calls
 */
public interface ExtraConstants {

    /**
     * Call the voice record activity and play record
     */
    String EXTERNAL_KEY_VOICE_RECORD = "com.valberix.voicememos.activities.VOICE_RECORD";

    /**
     * Starts playing(have to be used with {@link #EXTERNAL_KEY_VOICE_RECORD}
     */
    String EXTERNAL_KEY_PLAY = "com.valberix.voicememos.activities.PLAY";

    /**
     * Flags that a record has been deleted
     */
    String IS_DELETED = "IS_DELETED";

}
