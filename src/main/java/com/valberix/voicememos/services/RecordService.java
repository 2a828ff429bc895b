/*
 * Records audio to the path of the VoiceRecord passed in the bind intent, runs in the foreground
 * with a notification, and stores the result. A client binds, which makes onBind read the record
 * and register a receiver, and then calls startRecording. That method builds the notification and
 * the recorder and starts recording, retrying once; if both attempts fail, the record is deleted
 * and a CANT_START broadcast is sent. stopRecording stops the recorder and works out the duration
 * from the start and stop times. The record is saved on unbind or destroy, at most once, guarded
 * by its saved flag. Player marks added during recording are linked to the record and stored with
 * it.
 */
package com.valberix.voicememos.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valberix.voicememos.R;
import com.valberix.voicememos.activities.RecordingActivity;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordService extends Service {
    private static final String TAG = RecordService.class.getName();
    public static final String RECORDING_CHANNEL_ID = "voice_memos_recording";
    public static final String RECORDING_CHANNEL_NAME = "voice_memos_recording";

    public static final String VOICE_RECORD_EXTRA_KEY = "RecordService.VOICE_RECORD";
    private static final String BROADCAST_RECORD = "RecordService.BROADCAST_RECORD";

    public static final int RECORDING_NOTIFICATION_ID = 10;

    /**
     * Returns this instance, so bound clients in the same process call its methods directly.
     */
    private IBinder mBinder = new RecordServiceBinder();

    /**
     * Set on each start attempt; finishRecording subtracts it from the stop time.
     */
    private Date startedRecordingDate;

    /**
     * Kept so that updateRecordingTime can rebuild the same notification with new text.
     */
    NotificationCompat.Builder notificationBuilder;

    private VoiceRecord voiceRecord;
    /**
     * Held in memory and written only together with the record in saveRecord.
     */
    private List<PlayerMark> playerMarkList = new ArrayList<>();

    private MediaRecorder recorder = null;

    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DO NOTHING
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Registered here and unregistered in onUnbind, so each bind must be matched by an unbind.
        IntentFilter intentFilter = new IntentFilter(BROADCAST_RECORD);
        this.registerReceiver(mReceiver, intentFilter);
        // Read before the binder is handed out, so voiceRecord is set by the time a client can
        // call startRecording.
        voiceRecord = (VoiceRecord) intent.getSerializableExtra(VOICE_RECORD_EXTRA_KEY);
        return mBinder;
    }

    public Date getStartedRecordingDate() {
        return this.startedRecordingDate;
    }

    public VoiceRecord getVoiceRecord() {
        return this.voiceRecord;
    }

    public void setRecordName(String recordName) {
        this.voiceRecord.setTitle(recordName);
    }

    public void createForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; on older versions the channel id
        // given to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(RECORDING_CHANNEL_ID,
                    RECORDING_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        notificationBuilder = new NotificationCompat.Builder(this, RECORDING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_mic)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_voice_memos))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.recording_active))
                .setPriority(Notification.PRIORITY_MAX);

        Intent intent = new Intent(this, RecordingActivity.class);
        Intent broadcastIntentStop = new Intent(RecordingActivity.RecordingBroadcastReceiver.class.getCanonicalName());
        broadcastIntentStop.setAction(RecordingActivity.STOP_ACTION);
        Intent broadcastIntentAddMemo = new Intent(RecordingActivity.RecordingBroadcastReceiver.class.getCanonicalName());
        broadcastIntentAddMemo.setAction(RecordingActivity.ADD_MEMO_ACTION);

        // The request codes 12, 1 and 2, together with the distinct actions, keep the three
        // PendingIntents apart; FLAG_UPDATE_CURRENT refreshes an existing one instead of making
        // another.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 12, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 1, broadcastIntentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentAddMemo = PendingIntent.getBroadcast(this, 2, broadcastIntentAddMemo, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.addAction(R.drawable.ic_stop, getResources().getString(R.string.stop), pendingIntentStop);
        notificationBuilder.addAction(R.drawable.ic_note_add, getResources().getString(R.string.add_mark), pendingIntentAddMemo);
        notificationBuilder.setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        // Shows the notification with its Stop and Add mark actions and runs the service as a
        // foreground service while recording.
        startForeground(RECORDING_NOTIFICATION_ID, notification);
    }

    public void startRecording() {
        createForegroundNotification();
        recorder = new MediaRecorder();

        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Records AAC at 128 kbit/s, 96 kHz and two channels into an MPEG-4 file at the record's
        // path.
        recorder.setAudioEncodingBitRate(128 * 1000);
        recorder.setAudioSamplingRate(96 * 1000);
        recorder.setAudioChannels(2);
        recorder.setOutputFile(voiceRecord.getPath());
        try {
            recorder.prepare();
            // Starting with attempt 1 allows one retry: a failed start prepares again, waits a
            // second and tries as attempt 2, and a second failure deletes the record.
            doStartRecording(1);
        } catch (IOException e) {
            Log.e(TAG, "prepare() and start() failed", e);
            // An unprepared recorder refuses to start, so this takes the retry and, failing again,
            // drops the record.
            doStartRecording(1);
        }
    }

    public void doStartRecording(int recordAttempt) {
        try {
            // The start date is written before start is called, so each retry overwrites the date
            // of the failed attempt.
            startedRecordingDate = new Date();
            voiceRecord.setStartedAt(startedRecordingDate);
            recorder.start();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Start recording failed because of IllegalStateException", e);

            if (recordAttempt <= 1) {
                try {
                    recorder.prepare();
                    // Blocks the calling thread for one second before the second attempt.
                    Thread.sleep(1000);
                    doStartRecording(recordAttempt + 1);
                } catch (InterruptedException e1) {
                    // An interrupt ends the retries without deleting the record or sending the
                    // broadcast.
                    Log.e(TAG, "Waiting for a second when media record will be prepared is Interrupted", e1);
                } catch (IOException | IllegalStateException e1) {
                    Log.e(TAG, "prepare() and start() failed", e1);
                    // The recorder can't be prepared again, so the next attempt fails and gives up.
                    doStartRecording(recordAttempt + 1);
                }
            } else {
                // deleteRecord marks the record as saved first, so the saveRecord calls in
                // onUnbind and onDestroy do not store it.
                deleteRecord();
                Intent broadcastIntent = new Intent(RecordingActivity.RecordingBroadcastReceiver.class.getCanonicalName());
                broadcastIntent.setAction(RecordingActivity.CANT_START_ACTION);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    public void updateRecordingTime(String time) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationBuilder.setContentText(time);
            // Repeated updates with the same id replace the notification without sounding or
            // vibrating again.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationManager.notify(RECORDING_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, not only the recording
            // one.
            notificationManager.cancelAll();
        }
    }

    public void stopRecording() {
        stopForeground(true);
        cancelNotification();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                LogUtil.logError(TAG, "Failed to stop record", e);
            }
            finishRecording();
        }
    }

    public void finishRecording() {
        recorder.reset();
        recorder.release();
        recorder = null;

        Date stoppedDate = new Date();
        voiceRecord.setStoppedAt(stoppedDate);
        // Duration in milliseconds from the two wall-clock dates; for example, a stop 90,500 ms
        // after the start stores 90500.
        int duration = (int) (stoppedDate.getTime() - startedRecordingDate.getTime());
        voiceRecord.setDuration(duration);
    }

    public void addPlayerMark(PlayerMark playerMark) {
        playerMark.setVoiceRecord(voiceRecord);
        playerMarkList.add(playerMark);
    }

    public void saveRecord() {
        // The saved flag keeps onUnbind and onDestroy, which both call this, from storing the
        // record and its marks twice.
        if (!voiceRecord.saved) {
            VoiceRecordManager.getInstance(getApplicationContext()).createVoiceRecord(voiceRecord, playerMarkList);
            voiceRecord.saved = true;
        }
    }

    public void deleteRecord() {
        voiceRecord.saved = true;
        VoiceRecordManager.getInstance(getApplicationContext()).deleteVoiceRecord(voiceRecord);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // RecordManager.saveRecord unbinds, and that leads here, which is where a finished session
        // gets stored.
        saveRecord();
        this.unregisterReceiver(mReceiver);
        LogUtil.logInfo(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.logInfo(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        LogUtil.logInfo(TAG, "onDestroy");
        saveRecord();
        super.onDestroy();
    }

    public class RecordServiceBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }
}
