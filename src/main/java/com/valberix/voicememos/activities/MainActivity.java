/*
 * Shows saved voice records in a list and routes user actions to other screens.
 * GetRecordsAsyncTask loads the records from VoiceRecordManager off the main thread. The record
 * button asks for RECORD_AUDIO if needed and then opens RecordingActivity, and a successful
 * recording triggers a reload. Row taps and the adapter's record-click callback open
 * RecordNavigationActivity. Its result either removes a deleted record or resyncs the playing row
 * with the shared MPManager. recordAsyncTask also acts as a guard, so at most one load runs at a
 * time.
 */
package com.valberix.voicememos.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberix.voicememos.R;
import com.valberix.voicememos.adapters.VoiceRecordListAdapter;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.MPManager;
import com.valberix.voicememos.utils.ExtraConstants;
import com.valberix.voicememos.utils.FirebaseAnalyticsLog;

import java.util.List;

public class MainActivity extends AppCompatActivity implements VoiceRecordListAdapter.OnRecordClickListener {

    /**
     * These request codes tell the two result-returning screens apart in onActivityResult;
     * REQUEST_PERM_RECORD_AUDIO is matched separately in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORDING_CODE = 1;
    private static final int REQUEST_PLAY_RECORD_CODE = 2;
    private static final int REQUEST_PERM_RECORD_AUDIO = 20;

    private VoiceRecordListAdapter voiceRecordListAdapter;
    private VoiceRecordManager voiceRecordManager;
    private MPManager mpManager;
    private GetRecordsAsyncTask recordAsyncTask;
    private TextView noRecordMessageTextView;
    private ImageView recordButton;
    private FirebaseAnalyticsLog firebaseAnalyticsLog;

    /**
     * Row last passed to onRecordClick; -1 means none yet, which is why isFirstTime keeps that row
     * from being cleared on the first tap.
     */
    private int previousPosition = -1;
    private int currentPosition = -1;
    private boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        firebaseAnalyticsLog = new FirebaseAnalyticsLog(this);
        voiceRecordManager = VoiceRecordManager.getInstance(getApplicationContext());
        mpManager = MPManager.getInstance(getApplicationContext());
        recordButton = (ImageView) findViewById(R.id.recordButton);
        noRecordMessageTextView = (TextView) findViewById(R.id.noRecordMessageTextView);
        ListView recordVoiceList = (ListView) findViewById(R.id.voiceRecordsListView);

        voiceRecordListAdapter = new VoiceRecordListAdapter(this);
        voiceRecordListAdapter.setListView(recordVoiceList);

        // The record is fetched from the adapter at the reported position, so the adapter must
        // still hold that row when this fires; it is then deleted through VoiceRecordManager.
        voiceRecordListAdapter.setOnRemoveItemListener(new VoiceRecordListAdapter.OnRemoveItemListener() {
            @Override
            public void removeItem(int position) {
                VoiceRecord voiceRecord = (VoiceRecord) voiceRecordListAdapter.getItem(position);
                voiceRecordManager.deleteVoiceRecord(voiceRecord);
            }
        });


        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartRecordClick();
            }
        });

        recordVoiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                VoiceRecord clickedVoiceRecord = (VoiceRecord) voiceRecordListAdapter.getItem(position);
                // Plain row taps open the record screen with play set to false.
                openRecordNavigation(clickedVoiceRecord, false);
            }
        });

        loadRecords();
    }


    private void onStartRecordClick() {
        // Without RECORD_AUDIO the permission dialog is shown instead, and recording starts from
        // onRequestPermissionsResult only if it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERM_RECORD_AUDIO);
        } else {
            startRecordingActivity();
        }
    }

    private void startRecordingActivity() {
        firebaseAnalyticsLog.logStartRecording();
        Intent recordIntent = new Intent(this, RecordingActivity.class);
        startActivityForResult(recordIntent, REQUEST_RECORDING_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished recording triggers a reload, but no second load is started while
        // recordAsyncTask is still non-null.
        if (requestCode == REQUEST_RECORDING_CODE && resultCode == RESULT_OK) {
            if (recordAsyncTask == null) {
                recordAsyncTask = new GetRecordsAsyncTask();
                recordAsyncTask.execute();
            }
        }
        if (requestCode == REQUEST_PLAY_RECORD_CODE && resultCode == RESULT_OK) {
            // A result with extras is acted on only when it flags a deletion, and then the
            // returned record is removed from the list. A result without extras instead resyncs
            // the row highlight with whatever MPManager is currently playing.
            if (data != null) {
                boolean isDeleted = data.getBooleanExtra(ExtraConstants.IS_DELETED, false);
                if (isDeleted) {
                    Toast.makeText(this, R.string.record_was_deleted, Toast.LENGTH_LONG).show();
                    VoiceRecord voiceRecord = (VoiceRecord) data.getSerializableExtra(ExtraConstants.EXTERNAL_KEY_VOICE_RECORD);
                    voiceRecordListAdapter.removeItem(voiceRecord);
                }
            } else {
                voiceRecordListAdapter.updatePlayingPosition(mpManager.getPlayingVoiceRecord());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Uses the same single-load guard as onActivityResult, where a non-null recordAsyncTask means
     * a load is in progress.
     */
    private void loadRecords() {
        if (recordAsyncTask == null) {
            recordAsyncTask = new GetRecordsAsyncTask();
            recordAsyncTask.execute();
        }
    }

    /**
     * isPlay is passed under EXTERNAL_KEY_PLAY. Both callers use the same request code, so
     * onActivityResult handles their results alike.
     */
    private void openRecordNavigation(VoiceRecord voiceRecord, boolean isPlay) {
        Intent recordIntent = new Intent(this, RecordNavigationActivity.class);
        recordIntent.putExtra(ExtraConstants.EXTERNAL_KEY_VOICE_RECORD, voiceRecord);
        recordIntent.putExtra(ExtraConstants.EXTERNAL_KEY_PLAY, isPlay);
        startActivityForResult(recordIntent, REQUEST_PLAY_RECORD_CODE);
    }

    @Override
    public void onRecordClick(int position) {
        currentPosition = position;
        final VoiceRecord voiceRecord = (VoiceRecord) voiceRecordListAdapter.getItem(position);
        if (position != previousPosition) {
            // If the new row is already flagged playing, nothing starts, but the previous row is
            // still cleared below.
            if (!voiceRecordListAdapter.getIsPlaying(position)) {
                voiceRecordListAdapter.setIsPlaying(position, true);
                voiceRecordListAdapter.setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                playAudioFile(voiceRecord, true);
            }
            if (!isFirstTime) {
                voiceRecordListAdapter.setIsPlaying(previousPosition, false);
            } else {
                isFirstTime = false;
            }
        } else {
            if (voiceRecordListAdapter.getIsPlaying(position)) {
                voiceRecordListAdapter.setIsPlaying(position, false);
                voiceRecordListAdapter.setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_play));
                playAudioFile(voiceRecord, false);
            } else {
                voiceRecordListAdapter.setIsPlaying(position, true);
                voiceRecordListAdapter.setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                playAudioFile(voiceRecord, true);
            }

        }
        // Stored after both branches so the next tap compares against this row;
        // notifyDataSetChanged then redraws the icons.
        previousPosition = position;
        voiceRecordListAdapter.notifyDataSetChanged();
    }

    /**
     * Starting playback goes through RecordNavigationActivity; only pausing calls MPManager
     * directly here.
     */
    public void playAudioFile(VoiceRecord voiceRecord, boolean isPlay) {
        if (isPlay) {
            openRecordNavigation(voiceRecord, isPlay);
        } else {
            mpManager.pausePlaying();
        }
    }


    private class GetRecordsAsyncTask extends AsyncTask<Void, Void, List<VoiceRecord>> {

        @Override
        protected List<VoiceRecord> doInBackground(Void... voids) {
            return voiceRecordManager.getRecords();
        }

        @Override
        protected void onPostExecute(List<VoiceRecord> voiceRecords) {
            // Cleared first so that loadRecords and onActivityResult can start a new load.
            recordAsyncTask = null;
            // An empty result only shows the no-records message and leaves the adapter's current
            // list as it is.
            if (voiceRecords.size() > 0) {

                voiceRecordListAdapter.setList(voiceRecords, mpManager.getPlayingVoiceRecord());
                noRecordMessageTextView.setVisibility(View.GONE);
            } else {
                noRecordMessageTextView.setVisibility(View.VISIBLE);

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because RECORD_AUDIO is the only permission requested;
        // a denial or an empty result does nothing.
        if (requestCode == REQUEST_PERM_RECORD_AUDIO && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecordingActivity();
            }
        }
    }
}
