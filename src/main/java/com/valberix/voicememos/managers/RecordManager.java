/*
 * Starts and ends recording sessions by binding to and unbinding from RecordService.
 * startRecording puts the record in the bind intent, and recording begins only when the
 * asynchronous connection callback runs. saveRecord unbinds, and the service stores the record in
 * its onUnbind. If startRecording is called while a session is bound, that session is stopped and
 * saved first, and then a new bind is made.
 */
package com.valberix.voicememos.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.services.RecordService;

import java.util.Date;

public class RecordManager {
    private static final String TAG = "com.valberix.voicememos.managers.RecordManager";

    private static RecordManager recordManager;

    private Context context;
    /**
     * Set only between the connection callback and saveRecord or a disconnect; the guarded methods
     * do nothing outside that window.
     */
    private RecordService recordService;

    public static RecordManager getInstance(Context context) {
        if (recordManager == null) {
            recordManager = new RecordManager(context);
        }
        return recordManager;
    }

    private RecordManager(Context context) {
        this.context = context;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            RecordService.RecordServiceBinder b = (RecordService.RecordServiceBinder) binder;
            recordService = b.getRecordService();
            // Recording starts here and not in startRecording because the service object exists
            // only once this callback runs.
            recordService.startRecording();
        }

        public void onServiceDisconnected(ComponentName className) {
            recordService = null;
        }
    };

    public void startRecording(VoiceRecord voiceRecord) {
        if (recordService == null) {  // start recording from scratch
            Intent intent = new Intent(context, RecordService.class);
            intent.putExtra(RecordService.VOICE_RECORD_EXTRA_KEY, voiceRecord);
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            // The order matters: stopping fixes the file and duration before unbinding stores the
            // record. After saveRecord clears recordService, the recursive call takes the first
            // branch and binds anew.
            stopRecording();
            saveRecord();
            startRecording(voiceRecord);
        }
    }

    public void stopRecording() {
        if (recordService != null) {
            recordService.stopRecording();
        }
    }

    public void saveRecord() {
        if (recordService != null) {
            context.unbindService(mConnection);
            // Cleared here because unbinding does not trigger onServiceDisconnected, which only
            // reports an unexpected loss of the service.
            recordService = null;
        }
    }

    public void addPlayerMark(PlayerMark playerMark) {
        if (recordService != null) {
            recordService.addPlayerMark(playerMark);
        }
    }

    public Date getStartedRecordingDate() {
        if (recordService != null) {
            return recordService.getStartedRecordingDate();
        } else {
            return null;
        }
    }

    public void setRecordName(String recordName) {
        if (recordService != null) {
            recordService.setRecordName(recordName);
        }
    }

    public void updateRecordingTime(String time) {
        // Needs a bound session, since recordService is used without a check; the text replaces
        // the notification's content line.
        this.recordService.updateRecordingTime(time);
    }


}
