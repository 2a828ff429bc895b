/*
 * Forwards playback commands to MPService through one process-wide instance whose binding is
 * requested when it is built. The binding completes asynchronously: mpService stays null until
 * onServiceConnected hands over the service, and it goes back to null on disconnect, so each
 * method checks it first. When startPlaying is given a record other than the current one, it stops
 * the current record before the service plays the new one.
 */
package com.valberix.voicememos.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.services.MPCallbacksListener;
import com.valberix.voicememos.services.MPService;
import com.valberix.voicememos.utils.LogUtil;

/**
 * Holds one binding to MPService; every call is a no-op while the service is not yet connected,
 * and getCurrentProgress reads 0 then.
 */
public class MPManager {
    private static final String TAG = MPManager.class.getName();

    /**
     * Filled only by getInstance; later calls get the same object, whatever context they pass.
     */
    private static MPManager mpManager;

    private Context context;
    private MPService mpService;

    public static MPManager getInstance(Context context) {
        if (mpManager == null) {
            mpManager = new MPManager(context);
        }
        return mpManager;
    }

    /**
     * The cast holds because MPService.onBind returns its MPSBinder; the service object is reached
     * directly through it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            MPService.MPSBinder b = (MPService.MPSBinder) binder;
            mpService = b.getMPService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mpService = null;
        }
    };

    public MPManager(Context context) {
        this.context = context;
        if (mpService == null) {
            // BIND_AUTO_CREATE creates the service if it is not running yet; the connection
            // callback arrives later, so calls made right after construction find mpService still
            // null.
            this.context.bindService(new Intent(this.context, MPService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void setCurrentVoiceRecord(VoiceRecord voiceRecord) {
        if (mpService != null) {
            // The record is swapped only while nothing plays, so a running playback keeps its own
            // record.
            if (!mpService.isPlaying()) {
                mpService.setCurrentVoiceRecord(voiceRecord);
            }
        }
    }

    public void startPlaying(VoiceRecord voiceRecord) {
        LogUtil.logTimeStart(TAG, "startPlaying");
        if (mpService != null) {
            // equals is called on the argument, so voiceRecord must be non-null; a different
            // record, or none set yet, stops the current playback first.
            if (!voiceRecord.equals(mpService.getCurrentVoiceRecord())) {
                stopPlaying();
            }
            mpService.startPlaying(voiceRecord);
        }
        LogUtil.logTimeStop(TAG, "startPlaying");
    }

    public void pausePlaying() {
        LogUtil.logTimeStart(TAG, "pausePlaying");
        if (mpService != null) {
            mpService.pausePlaying();
        }
        LogUtil.logTimeStop(TAG, "pausePlaying");
    }

    public void continuePlaying() {
        LogUtil.logTimeStart(TAG, "continuePlaying");
        if (mpService != null) {
            mpService.continuePlaying();
        }
        LogUtil.logTimeStop(TAG, "continuePlaying");
    }

    public void stopPlaying() {
        LogUtil.logTimeStart(TAG, "stopPlaying");
        if (mpService != null) {
            mpService.stopPlaying();
        }
        LogUtil.logTimeStop(TAG, "stopPlaying");
    }

    public void setMediaPlayerListener(MPCallbacksListener mediaPlayerListener) {
        if (mpService != null) {
            mpService.setCallbacksListener(mediaPlayerListener);
        }
    }

    public void deleteMediaPlayerListener(MPCallbacksListener mediaPlayerListener) {
        if (mpService != null) {
            // Clears whatever listener the service holds; the argument is not compared with it.
            mpService.deleteCallbacksListener();
        }
    }

    public boolean isPlaying() {
        return mpService != null && mpService.isPlaying();
    }

    public VoiceRecord getPlayingVoiceRecord() {
        // Returns null while paused or stopped, even though the service may still hold a record.
        return isPlaying() ? mpService.getCurrentVoiceRecord() : null;
    }

    public void seekTo(int progress) {
        if (mpService != null) {
            mpService.seekTo(progress);
        }
    }

    public void restartPlaying() {
        if (mpService != null) {
            // Does nothing while playing, so a restart only takes effect after a pause, a stop or
            // a completion.
            if (mpService.isPlaying()) {
                return;
            }
            mpService.restartPlaying();
        }
    }

    public int getCurrentProgress() {
        return mpService != null ? mpService.getCurrentProgress() : 0;
    }
}
