/*
 * Wraps one MediaPlayer for the current VoiceRecord and tracks its lifecycle in state: createNewMP
 * sets START, and the play, pause and stop methods move it on. startPlaying builds a new player
 * when there is none, when the record differs or when the last one was stopped. It then either
 * prepares the player asynchronously and starts it in the prepared callback, or rewinds a prepared
 * player and starts it again. A seek made before preparation is held in currentProgress and
 * applied once playback starts. Clients reach the instance through MPSBinder.
 */
package com.valberix.voicememos.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.enums.PlayerState;
import com.valberix.voicememos.utils.LogUtil;

import java.io.IOException;

public class MPService extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private String TAG = MPService.class.getName();

    private IBinder mBinder = new MPSBinder();

    private MediaPlayer mp;
    private VoiceRecord voiceRecord;
    private MPCallbacksListener mpCallbacksListener;

    private PlayerState state;
    /**
     * -1 means no pending seek; seekTo stores a position here only while state is START. For
     * example, seekTo(5000) before preparation makes startMediaPlayer jump to 5000 ms right after
     * it starts.
     */
    private int currentProgress = -1;

    public MPService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void createNewMP(VoiceRecord voiceRecord) {
        try {
            this.voiceRecord = voiceRecord;
            // The previous player is released before it is replaced, so its native resources are
            // freed.
            if (mp != null) {
                mp.release();
                mp = null;
            }
            mp = new MediaPlayer();

            LogUtil.logInfo(TAG, "SET_DATA_SOURCE path: " + this.voiceRecord.getPath());
            mp.setDataSource(this.voiceRecord.getPath());
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnErrorListener(this);
            mp.setOnCompletionListener(this);
            // Clears any pending seek so that a position chosen for the previous record is not
            // applied to this one.
            currentProgress = -1;
            state = PlayerState.START;
        } catch (IOException e) {
            LogUtil.logError(TAG, "Failed to create new media player for " + voiceRecord.getId());
            // A player without its file can't play; the next start tries the file again.
            mp.release();
            mp = null;
            if (mpCallbacksListener != null) {
                mpCallbacksListener.onMPError();
            }
        }
    }

    public void setCurrentVoiceRecord(VoiceRecord voiceRecord) {
        // Skipped while playing so the running track is not torn down; a paused player is replaced
        // and loses its position.
        if (mp == null || !mp.isPlaying()) {
            createNewMP(voiceRecord);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mpCallbacksListener != null) {
            mpCallbacksListener.onMPCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mpCallbacksListener != null) {
            mpCallbacksListener.onMPError();
        }
        LogUtil.logError(TAG, "prepare onError: " + what);

        // Returning false makes MediaPlayer call onCompletion as well, so the listener gets both
        // an error and a completion.
        return false;
    }

    public void startPlaying(VoiceRecord voiceRecord) {
        // A stopped player has no data source left, so it is made anew.
        if (mp == null || PlayerState.STOPPED.equals(state) || !voiceRecord.equals(this.voiceRecord)) {
            createNewMP(voiceRecord);
        }

        if (mp != null) {
            // START means a data source is set but the player is not prepared. Any other state
            // reaching here is a prepared player for the same record, and restartPlaying plays it
            // from 0.
            if (PlayerState.START.equals(state)) {
                LogUtil.logInfo(TAG, "START PLAYING " + this.voiceRecord.getTitle());
                mp.prepareAsync();
                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        startMediaPlayer();
                    }
                });
                LogUtil.logInfo(TAG, "PREPARED vr: " + this.voiceRecord.getTitle());
            } else {
                restartPlaying();
            }
        }
    }

    private void startMediaPlayer() {
        mp.start();
        state = PlayerState.PLAYING;

        if (currentProgress >= 0) {
            mp.seekTo(currentProgress);
        }
        if (mpCallbacksListener != null) {
            // The duration in milliseconds lets the listener size its progress range once playback
            // has begun.
            mpCallbacksListener.updateMaxValue(mp.getDuration());
        }
    }

    public void continuePlaying() {
        // A stopped player has been reset, so continuing rebuilds it through startPlaying; a
        // paused player resumes where it left off.
        if (PlayerState.STOPPED.equals(state)) {
            startPlaying(voiceRecord);
        } else if (mp != null && !mp.isPlaying()) {
            mp.start();
            state = PlayerState.PLAYING;
            LogUtil.logInfo(TAG, "CONTINUE vr: " + this.voiceRecord.getTitle());
        }
    }

    public void pausePlaying() {
        if (isPlaying()) {
            mp.pause();
            state = PlayerState.PAUSE;
            LogUtil.logInfo(TAG, "PAUSE vr: " + this.voiceRecord.getTitle());
        }
    }

    /**
     * Both branches do the same reset; after it the player needs a new data source, so the next
     * start or continue creates a new player.
     */
    public void stopPlaying() {
        if (isPlaying()) {
            mp.reset();
            state = PlayerState.STOPPED;
            LogUtil.logInfo(TAG, "RESET vr: " + this.voiceRecord.getTitle());
        } else if (mp != null) {
            mp.reset();
            state = PlayerState.STOPPED;
            LogUtil.logInfo(TAG, "RESET vr: " + this.voiceRecord.getTitle());
        }
        LogUtil.logInfo(TAG, "STOPPED");
    }

    public void restartPlaying() {
        if (mp != null) {
            mp.seekTo(0);
            mp.start();
            state = PlayerState.PLAYING;
            LogUtil.logInfo(TAG, "RESTART PLAYING vr: " + this.voiceRecord.getTitle());
        }
    }

    public boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    public VoiceRecord getCurrentVoiceRecord() {
        return this.voiceRecord;
    }

    public void setCallbacksListener(MPCallbacksListener mpCallbacksListener) {
        this.mpCallbacksListener = mpCallbacksListener;
    }

    public void deleteCallbacksListener() {
        this.mpCallbacksListener = null;
    }

    public void seekTo(int progress) {
        // Before preparation the player cannot seek, so the position is kept for startMediaPlayer.
        if (PlayerState.START.equals(state)) {
            currentProgress = progress;
        } else if (mp != null) {
            mp.seekTo(progress);
        }
    }

    public int getCurrentProgress() {
        // Position in milliseconds; 0 when no player exists.
        return mp != null ? mp.getCurrentPosition() : 0;
    }

    @Override
    public void onDestroy() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    public class MPSBinder extends Binder {
        public MPService getMPService() {
            return MPService.this;
        }
    }
}
