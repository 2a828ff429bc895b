/*
 * Runs one voice recording session on screen. A fresh launch builds a record with a new file path
 * and a date-based default title, then hands it to the record manager. A background thread
 * refreshes the elapsed time once a second, and a button or a broadcast adds colored marks timed
 * from the screen's creation. Every way of stopping goes through stopRecording, which ends the
 * timer, stops the manager and unregisters the receiver. The record is then saved under a name
 * from a dialog, under its default title (back press or stop broadcast), or after a can't-start
 * broadcast that shows a blocking alert. The isRecordingRunning flag is shared between the UI
 * thread and the timer thread, and onDestroy uses it to decide whether cleanup is still due.
 */
package com.valberix.voicememos.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberix.voicememos.R;
import com.valberix.voicememos.adapters.PlayerMarkersDynamicAdapter;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.dialogs.RecordNameDialog;
import com.valberix.voicememos.managers.RecordManager;
import com.valberix.voicememos.utils.FirebaseAnalyticsLog;
import com.valberix.voicememos.utils.FormatterUtil;
import com.valberix.voicememos.utils.LogUtil;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.utils.io.RecordDirUtil;
import com.valberix.voicememos.view.ColorChooser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements the name dialog's callbacks, so the dialog can hand back the chosen name or report
 * that it has closed.
 */
public class RecordingActivity extends AppCompatActivity implements RecordNameDialog.OnRecordNameListener {
    private final static String TAG = RecordingActivity.class.getCanonicalName();

    /**
     * Actions accepted by the receiver registered in onCreate; they stop and save the recording,
     * add a mark, or report that recording could not start.
     */
    public static final String STOP_ACTION = "RecordingActivity.STOP";
    public static final String ADD_MEMO_ACTION = "RecordingActivity.ADD_MEMO";
    public static final String CANT_START_ACTION = "RecordingActivity.CANT_START";
    /**
     * Saved-state keys; the start date is stored so that mark offsets and the default title
     * survive recreation.
     */
    private static final String STARTED_DATE_KEY = "RecordingActivity.STARTED_DATE";
    private static final String RECORDING_RUNNING_KEY = "RecordingActivity.RECORDING_RUNNING";

    /**
     * Time zero for mark offsets and the shown date, whereas startedRecordingDate is re-read from
     * the manager on every timer tick.
     */
    private Date startedDate;
    private Date startedRecordingDate;

    private ImageView recordingStopButton;
    private Button setPlayerNoteButton;
    private TextView dateTextView;
    private TextView durationTextView;

    private ColorChooser colorChooser;

    private PlayerMarkersDynamicAdapter playerMarkersDynamicAdapter;

    /**
     * Written on the UI thread and read by the timer thread; it is set to false only in
     * stopRecording.
     */
    private boolean isRecordingRunning;
    private Thread durationTimerThread;

    private RecordManager recordManager;
    private RecordingBroadcastReceiver receiver;
    private FirebaseAnalyticsLog firebaseAnalyticsLog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        firebaseAnalyticsLog=new FirebaseAnalyticsLog(this);

        isRecordingRunning = true;
        // Obtained with the application context, so the manager does not hold on to this screen
        // instance.
        recordManager = RecordManager.getInstance(this.getApplicationContext());

        receiver = new RecordingBroadcastReceiver();
        // The filter also matches an action named after the receiver class, but onReceive only
        // reacts to the three action constants.
        IntentFilter filter = new IntentFilter(RecordingBroadcastReceiver.class.getCanonicalName());
        filter.addAction(STOP_ACTION);
        filter.addAction(ADD_MEMO_ACTION);
        filter.addAction(CANT_START_ACTION);
        // Unregistered either in stopRecording or in onDestroy while still recording;
        // stopRecording logs a failed unregister instead of throwing.
        registerReceiver(receiver, filter);

        // Marks are timed from the screen's first creation, kept when it is recreated, while the
        // duration display uses the manager's own start date, so the two clocks can differ.
        startedDate = savedInstanceState == null ? new Date() : (Date) savedInstanceState.getSerializable(STARTED_DATE_KEY);
        // Derived from startedDate, so a restored screen rebuilds the same default title it had
        // before.
        final String defaultTitle = FormatterUtil.defaultVoiceDateFormat.format(startedDate);
        // A new file name is requested on every creation, but it is only used by a fresh launch.
        String newPath = RecordDirUtil.getNewRecordFileName(this);

        colorChooser =new ColorChooser();

        // Only a fresh launch starts a recording; after recreation from saved state none is
        // started, and the timer runs again while the recording does.
        if (savedInstanceState == null) {
            VoiceRecord newRecord = new VoiceRecord();
            newRecord.setPath(newPath);
            newRecord.setTitle(defaultTitle);
            startRecording(newRecord);

        } else if (savedInstanceState.getBoolean(RECORDING_RUNNING_KEY)) {
            runDurationTimer();
        }

        recordingStopButton = (ImageView) findViewById(R.id.recordingStopButton);
        setPlayerNoteButton = (Button) findViewById(R.id.setPlayerNoteButton);

        dateTextView = (TextView) findViewById(R.id.dateTextView);
        durationTextView = (TextView) findViewById(R.id.durationTextView);

        // The shown date uses the system date-time format, while the title uses the app's fixed
        // format.
        dateTextView.setText(FormatterUtil.getSystemDateTimeFormat(this).format(startedDate));

        recordingStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recording stops before the dialog appears, so its length no longer grows while a
                // name is typed; the dialog then calls setRecordName or detachRecordNameDialog.
                stopRecording();
                RecordNameDialog recordNameDialog = new RecordNameDialog();
                Bundle arguments = new Bundle();
                arguments.putString(RecordNameDialog.DEFAULT_TITLE_KEY, defaultTitle);
                recordNameDialog.setArguments(arguments);
                recordNameDialog.show(getFragmentManager(), "record_name_dialog");
            }
        });

        // Sets the button's first color; addMemo reads the chooser's current color for each mark
        // and then advances the chooser again for the button.
        setPlayerNoteButton.setBackgroundColor(colorChooser.getNextColor( true));
        setPlayerNoteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addMemo();
            }
        });

        ViewGroup container = (ViewGroup) findViewById(R.id.playerMarkersContainer);
        // The adapter always starts with an empty list, so marks added before a recreation are not
        // shown again afterwards.
        playerMarkersDynamicAdapter = new PlayerMarkersDynamicAdapter(RecordingActivity.this, container, new ArrayList<PlayerMark>());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STARTED_DATE_KEY, startedDate);
        outState.putBoolean(RECORDING_RUNNING_KEY, isRecordingRunning);
    }

    /**
     * A screen destroyed while it records, as on rotation, leaves the recording to the screen
     * recreated from it: its timer ends and its receiver goes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecordingRunning) {
            if (durationTimerThread != null) {
                durationTimerThread.interrupt();
            }
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_recording, menu);
        return true;
    }

    private void addMemo(){
        firebaseAnalyticsLog.logAddMarkInRecording();

        // The mark takes the chooser's current color before the chooser is advanced for the
        // button.
        int markColor = colorChooser.getCurrentColor().getColor();
        setPlayerNoteButton.setBackgroundColor(colorChooser.getNextColor(true));

        // The offset is measured from the screen's start rather than from the manager's start
        // date; for example, a mark pressed 65.5 s after creation gets 65500 ms.
        long milliseconds = new Date().getTime() - startedDate.getTime();

        PlayerMark playerMark = new PlayerMark(milliseconds);
        playerMark.setColor(markColor);
        playerMark.setTitle(PlayerMark.generateTitle(milliseconds, this));

        // The mark goes both to the manager for the record and to the adapter, which appends its
        // view at once.
        recordManager.addPlayerMark(playerMark);
        playerMarkersDynamicAdapter.addItem(playerMark);
    }

    private void startRecording(VoiceRecord record) {
        // The manager starts before the timer; any tick that finds no start date leaves the
        // duration text unchanged.
        recordManager.startRecording(record);
        runDurationTimer();
    }

    private void stopRecording() {
        // Clearing the flag first ends the timer loop even if the interrupt is missed, and it
        // tells onDestroy that no cleanup is left.
        isRecordingRunning = false;
        if (durationTimerThread != null) {
            durationTimerThread.interrupt();
        }
        recordManager.stopRecording();
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtil.logError(TAG, "Unregister Receiver Error", e);
        }
    }

    /**
     * Used by back press and by the stop broadcast; the record keeps the title set at launch.
     */
    private void stopRecordingWithDefaultName() {
        stopRecording();
        saveRecord();

        finish();
    }

    /**
     * The alert cannot be cancelled by back, touch outside or the builder, so OK, which finishes
     * the screen, is the only way out.
     */
    private void stopRecordingWithFailedMessage() {
        stopRecording();
        saveRecord();

        // create pop up window with fail message and force user to go from here
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecordingActivity.this);

        alertDialogBuilder.setTitle(R.string.title_activity_recording)
                .setMessage(R.string.cant_start_recording)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        alertDialogBuilder.setCancelable(false);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void saveRecord() {
        recordManager.saveRecord();
        // RESULT_OK tells the calling screen that a record was saved.
        setResult(RESULT_OK);
    }

    /**
     * Each call replaces the thread field. The loop sleeps before its first update, so the
     * duration first changes after one second, and an interrupt during the sleep ends the loop
     * through the logged catch.
     */
    private void runDurationTimer() {
        durationTimerThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted() && isRecordingRunning) {
                        Thread.sleep(1000);
                        // The views may only be changed on the UI thread, so each tick posts its
                        // update there.
                        RecordingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDurationTextView();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    LogUtil.logError(TAG, "Interrupted duration timer.", e);
                }
            }
        };
        durationTimerThread.start();
    }

    private void updateDurationTextView() {
        // Elapsed time is now minus the manager's start; for example, 90000 ms goes to
        // mediaHoursTime, and the same text is then pushed to the manager.
        startedRecordingDate = recordManager.getStartedRecordingDate();
        if (startedRecordingDate != null) {
            String time = MediaUtil.mediaHoursTime(new Date().getTime() - startedRecordingDate.getTime());
            durationTextView.setText(time);
            recordManager.updateRecordingTime(time);
        }
    }

    @Override
    public void setRecordName(String recordName) {
        // Called from the name dialog after the stop button has already stopped the recording, so
        // only the name and the save remain.
        recordManager.setRecordName(recordName);
        saveRecord();
    }

    @Override
    public void detachRecordNameDialog() {
        // The screen closes whenever the dialog detaches.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Stops and saves under the default title; that path already calls finish before the toast
        // and super.onBackPressed.
        stopRecordingWithDefaultName();
        Toast.makeText(this, R.string.record_was_saved, Toast.LENGTH_LONG).show();
        super.onBackPressed();
    }

    /**
     * Declared as an inner class so it can call the activity's methods; each action is checked on
     * its own.
     */
    public class RecordingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logInfo("BroadcastReceiver", intent.toString());
            if (STOP_ACTION.equals(intent.getAction())) {
                stopRecordingWithDefaultName();
            }
            if (ADD_MEMO_ACTION.equals(intent.getAction())) {
                addMemo();
            }
            if (CANT_START_ACTION.equals(intent.getAction())) {
                stopRecordingWithFailedMessage();
            }
        }
    }

}
