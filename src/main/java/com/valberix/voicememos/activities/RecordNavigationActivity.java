/*
 * Shows one voice record passed in the launching intent and lets the user play, pause and resume
 * it through the shared player singleton, and move between its stored player marks. onCreate
 * builds a header view on top of the marks list and wires the navigation buttons, the seek bar and
 * the mark adapters to the record's marks. It then chooses one of three paths: start playback,
 * take over a record that is already playing, or disable navigation because another record is
 * playing. A background thread, started in onStart and interrupted in onStop, pulls playback
 * progress into the views once per second. Completion, errors and the new progress maximum arrive
 * as player callbacks. The state field decides what each tap on the play button does.
 */
package com.valberix.voicememos.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberix.voicememos.R;
import com.valberix.voicememos.adapters.MediaProgressViewAdapter;
import com.valberix.voicememos.adapters.PlayerMarkersBasicAdapter;
import com.valberix.voicememos.adapters.RecordNavigationButtonsAdapter;
import com.valberix.voicememos.database.managers.PlayerMarkManager;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.enums.PlayerState;
import com.valberix.voicememos.managers.MPManager;
import com.valberix.voicememos.services.MPCallbacksListener;
import com.valberix.voicememos.utils.ExtraConstants;
import com.valberix.voicememos.utils.FirebaseAnalyticsLog;
import com.valberix.voicememos.utils.FormatterUtil;
import com.valberix.voicememos.utils.LogUtil;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.view.PlayProgressSeekBar;

import java.io.File;
import java.util.List;

/**
 * Registered as the player's listener on every playRecord call and removed in onDestroy, so player
 * callbacks reach only a live activity.
 */
public class RecordNavigationActivity extends AppCompatActivity implements MPCallbacksListener, MediaProgressViewAdapter.OnNavigationLineChangeListener {

    private final static String TAG = RecordNavigationActivity.class.getSimpleName();

    /**
     * Gates the once-per-second progress update. It can differ from state:
     * changeFileAfterCompletion clears it without touching state.
     */
    private boolean isPlaying = false;
    private ImageView playRecordButton;
    private ListView playerMarksListView;
    private TextView cleanMarksView;
    private TextView dateTextView, durationTextView;
    private TextView remainingTextView, progressDurationTextView;
    private Button activatePlayerNoteButton, setPlayerNoteButton;

    private PlayProgressSeekBar sbPlayProgress;
    private MediaProgressViewAdapter mediaProgressViewAdapter;
    private RecordNavigationButtonsAdapter recordNavigationButtonsAdapter;
    private PlayerMarkersBasicAdapter playerMarkersBasicAdapter;
    private PlayerMarkManager playerMarkManager;
    private VoiceRecordManager voiceRecordManager;
    private VoiceRecord voiceRecord;

    private MPManager mpManager;

    private Thread durationTimerThread;

    private FirebaseAnalyticsLog firebaseAnalyticsLog;

    /**
     * Set only from the intent extra; when true, onCreate starts playback at once. It stays false
     * when the extra is missing.
     */
    private boolean isPlay = false;

    /**
     * Starts at START, so the first playRecord call begins playback from the start of the record
     * rather than resuming.
     */
    private PlayerState state = PlayerState.START;

    public RecordNavigationActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_navigation);

        firebaseAnalyticsLog = new FirebaseAnalyticsLog(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        playerMarkManager = PlayerMarkManager.getInstance(getApplicationContext());
        voiceRecordManager = VoiceRecordManager.getInstance(getApplicationContext());
        // Precondition: the extra must hold a VoiceRecord. It is dereferenced below without a null
        // check, so a missing extra ends onCreate with a NullPointerException.
        voiceRecord = (VoiceRecord) getIntent().getSerializableExtra(ExtraConstants.EXTERNAL_KEY_VOICE_RECORD);
        isPlay = getIntent().getBooleanExtra(ExtraConstants.EXTERNAL_KEY_PLAY, isPlay);
        mpManager = MPManager.getInstance(getApplicationContext());

        // The header is inflated separately so it scrolls together with the marks list. Most
        // lookups below therefore search this view, not the activity layout.
        View view = View.inflate(this, R.layout.record_navigation_view, null);

        TextView recordNameView = (TextView) view.findViewById(R.id.recordNameTextView);
        TextView recordSizeView = (TextView) view.findViewById(R.id.recordSizeTextView);

        playRecordButton = (ImageView) view.findViewById(R.id.playRecordActionImageView);
        sbPlayProgress = (PlayProgressSeekBar) view.findViewById(R.id.recordProgressSeekBar);
        progressDurationTextView = (TextView) view.findViewById(R.id.progressDurationTextView);
        remainingTextView = (TextView) view.findViewById(R.id.remainingTextView);

        setPlayerNoteButton = (Button) view.findViewById(R.id.setPlayerNoteButton);

        dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        durationTextView = (TextView) view.findViewById(R.id.durationTextView);
        cleanMarksView = (TextView) view.findViewById(R.id.cleanMarksTextView);
        // The list itself belongs to the activity layout, so this lookup goes through the activity
        // instead of the header view.
        playerMarksListView = (ListView) findViewById(R.id.playerNavigationContentContainer);
        playerMarkersBasicAdapter = new PlayerMarkersBasicAdapter();

        // The header is added before setAdapter, which older Android versions require for ListView
        // headers.
        playerMarksListView.addHeaderView(view);

        playerMarksListView.setAdapter(playerMarkersBasicAdapter);

        // The adapter draws mark lines over the seek bar and controls the note button, using the
        // record's total duration as its scale.
        mediaProgressViewAdapter = new MediaProgressViewAdapter(this, setPlayerNoteButton, sbPlayProgress,
                null, voiceRecord.getDuration());

        recordNameView.setText(voiceRecord.getTitle());
        recordSizeView.setText(voiceRecord.getConvertedSize());


        dateTextView.setText(FormatterUtil.getSystemDateTimeFormat(this).format(voiceRecord.getCreatedAt()));

        // Before playback starts, the progress label shows the same formatted total as the
        // duration label.
        String visualDuration = MediaUtil.mediaHoursTime(voiceRecord.getDuration());
        durationTextView.setText(visualDuration);
        progressDurationTextView.setText(visualDuration);

        // Each button callback logs its navigation event (the current-mark button logs nothing).
        // It seeks only when the adapter passes a mark; a null mark leaves playback where it is.
        recordNavigationButtonsAdapter = new RecordNavigationButtonsAdapter(this, view.findViewById(R.id.navButtonsContainer), voiceRecord.getDuration(), new RecordNavigationButtonsAdapter.OnRecordNavigationButtonClickListener() {
            @Override
            public void onStartClick(PlayerMark playerMark) {
                firebaseAnalyticsLog.logMoveToMark(FirebaseAnalyticsLog.NavigationConstants.START);
                if (playerMark != null) {
                    seekTo(playerMark);
                }
            }

            @Override
            public void onLastClick(PlayerMark playerMark) {
                firebaseAnalyticsLog.logMoveToMark(FirebaseAnalyticsLog.NavigationConstants.LAST);
                if (playerMark != null) {
                    seekTo(playerMark);
                }
            }

            @Override
            public void onNextClick(PlayerMark playerMark) {
                firebaseAnalyticsLog.logMoveToMark(FirebaseAnalyticsLog.NavigationConstants.NEXT);
                if (playerMark != null) {
                    seekTo(playerMark);
                }
            }

            @Override
            public void onPrevClick(PlayerMark playerMark) {
                firebaseAnalyticsLog.logMoveToMark(FirebaseAnalyticsLog.NavigationConstants.PREV);
                if (playerMark != null) {
                    seekTo(playerMark);
                }
            }

            @Override
            public void onCurrentClick(PlayerMark playerMark) {
                if (playerMark != null) {
                    seekTo(playerMark);
                }
            }
        });

        // Setting marks by touch stays off until playback starts; activateNavigation turns it on.
        activateSetPlayerMark(false);

        // Marks reach the adapters only when refresh returns true. Otherwise the lists stay empty
        // while the clean link stays enabled.
        if (voiceRecord.refresh()) {
            List<PlayerMark> playerMarkList = voiceRecord.getPlayerMarks();

            // With no marks, the clean link is greyed out and disabled. addNewPlayerMark
            // re-enables it when the first mark is created.
            if (playerMarkList.isEmpty()) {
                cleanMarksView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                cleanMarksView.setEnabled(false);
            }

            mediaProgressViewAdapter.setPlayerMarkList(playerMarkList);
            recordNavigationButtonsAdapter.setNavigationLines(playerMarkList);
            playerMarkersBasicAdapter.setList(playerMarkList);
        }

        cleanMarksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled check makes a tap on the greyed-out link do nothing. A real clean
                // removes the marks from the database, then clears the seek bar lines and the
                // buttons, and refreshes the list.
                if (cleanMarksView.isEnabled()) {
                    firebaseAnalyticsLog.logCleanMemos();
                    voiceRecordManager.cleanPlayerMarks(voiceRecord);
                    mediaProgressViewAdapter.cleanLines();
                    recordNavigationButtonsAdapter.clean();
                    cleanMarksView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    cleanMarksView.setEnabled(false);
                    playerMarkersBasicAdapter.notifyDataSetChanged();
                }
            }
        });

        playRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playRecord();
            }
        });

        sbPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks only when the user drags during playback. Progress set by the timer
                // arrives with fromUser false, so timer updates never feed back into a seek.
                // Dragging while paused moves the bar but not the player.
                if (fromUser && PlayerState.PLAYING.equals(state)) {
                    if (sbPlayProgress.isDragging()) {
                        mpManager.seekTo(progress);
                        recordNavigationButtonsAdapter.updateCurrentIndex(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sbPlayProgress.setOnSeekToChangesListener(new PlayProgressSeekBar.OnSeekToChangesListener() {
            @Override
            public void onTouchSeekTo(float currentPos) {
                // Tap-to-seek reported by the custom bar goes straight to the player, whatever the
                // current state.
                mpManager.seekTo((int) currentPos);
            }
        });

        setPlayerNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks on the disabled button, for example while another record's
                // playback has navigation disabled.
                if (v.isEnabled()) {
                    addNewStickerLine();
                }
            }
        });

        // Three paths. With the intent flag set, playback starts from START. If this same record
        // is already playing, state is set to PAUSE so that playRecord resumes it, registers the
        // listener and shows the pause icon. If a different record is playing, it keeps playing
        // and navigation is disabled. If the player is idle, this record only becomes the current
        // one.
        if (isPlay) {
            playRecord();
        } else {
            if (mpManager.isPlaying()) {
                // Only reached while the player is playing, when a record is expected to be
                // available for comparison.
                if(mpManager.getPlayingVoiceRecord().equals(voiceRecord)) {
                    state = PlayerState.PAUSE;
                    playRecord();
                } else {
                    disableNavigation();
                }
            } else {
                mpManager.setCurrentVoiceRecord(voiceRecord);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.logDebug(TAG, "onStart");

        // onStop already nulls the field, so in practice a new thread is started on every onStart.
        if (durationTimerThread == null || durationTimerThread.isInterrupted()) {
            runDurationTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug(TAG, "onStop");

        // Interrupting wakes the sleeping loop with InterruptedException, which ends the thread.
        // Nulling the field lets the next onStart create a fresh one.
        if (durationTimerThread != null) {
            durationTimerThread.interrupt();
            durationTimerThread = null;
        }
    }

    private void disableNavigation() {
        recordNavigationButtonsAdapter.disableButtons();
        sbPlayProgress.setEnabled(false);
        setPlayerNoteButton.setEnabled(false);
    }

    /**
     * Called only from the START branch of playRecord. It re-enables everything disableNavigation
     * turns off, and also mark setting on the seek bar.
     */
    private void activateNavigation() {
        recordNavigationButtonsAdapter.activateButtons();
        sbPlayProgress.setEnabled(true);
        activateSetPlayerMark(true);
        setPlayerNoteButton.setEnabled(true);
    }

    /**
     * The mark's long millisecond value is cast to int for the player. The bar is moved at once
     * instead of waiting for the next timer tick, and the buttons' current index follows the
     * chosen mark.
     */
    private void seekTo(PlayerMark playerMark) {
        final int millis = (int) playerMark.getMilliseconds();
        mpManager.seekTo(millis);
        sbPlayProgress.setProgress(millis);
        recordNavigationButtonsAdapter.updateCurrentIndex(playerMark);
    }

    private void activateSetPlayerMark(boolean activate) {
        sbPlayProgress.allowSetPlayerMarks(activate);
    }

    @Override
    public void addNewPlayerMark(PlayerMark playerMark) {
        playerMark.setVoiceRecord(voiceRecord);
        playerMark.setTitle(PlayerMark.generateTitle(playerMark.getMilliseconds(), this));
        playerMarkManager.createPlayerMark(playerMark);
        playerMarkersBasicAdapter.notifyDataSetChanged();
        if (!cleanMarksView.isEnabled()) {
            cleanMarksView.setTextColor(getResources().getColor(R.color.teal));
            cleanMarksView.setEnabled(true);
        }
    }

    private void addNewStickerLine() {
        firebaseAnalyticsLog.logAddMarkOnPreview();

        // Places the new line half a second before the current position. For example, progress
        // 3200 gives 2700, while 400 gives -100 and 500 gives 0, and both of those become 10. The
        // line therefore never lands at or before zero.
        int progress = sbPlayProgress.getProgress() - 500;
        progress = progress <= 0 ? 10 : progress;
        sbPlayProgress.addStickerLine(progress);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_record_navigation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The selection is handled here and then still passed to the superclass, whose result is
        // returned.
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.deleteMenuItem:
                deleteRecord();
                break;
            case R.id.getPathToFileMenuItem:
                showPathToFile();
                break;
            case R.id.shareMenuItem:
                doShareRecord();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for confirmation first. On yes, it stops whatever the player is playing, deletes the
     * record and returns the launching intent with the deleted flag and the record, then finishes.
     * The no button only dismisses the dialog.
     */
    private void deleteRecord() {
        firebaseAnalyticsLog.logDelete();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.delete)
                .setMessage(getString(R.string.do_you_want_to_delete_record, voiceRecord.getTitle()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mpManager.isPlaying()) {
                            mpManager.stopPlaying();
                        }
                        voiceRecordManager.deleteVoiceRecord(voiceRecord);

                        // The launching intent is reused as the result data, so its original
                        // extras are returned too, with the record extra overwritten.
                        Intent data = getIntent();
                        data.putExtra(ExtraConstants.IS_DELETED, true);
                        data.putExtra(ExtraConstants.EXTERNAL_KEY_VOICE_RECORD, voiceRecord);

                        RecordNavigationActivity.this.setResult(RESULT_OK, data);
                        RecordNavigationActivity.this.finish();
                    }
                }).setNegativeButton(R.string.no, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void showPathToFile() {
        firebaseAnalyticsLog.logPathToFile();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.show_path_to_record)
                .setMessage(getString(R.string.path_to_record, voiceRecord.getPath()))
                .setPositiveButton(R.string.ok, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void doShareRecord() {
        firebaseAnalyticsLog.logShare();

        // Shares the file through a file Uri built from the stored path. The record's title
        // becomes the subject and its mark text the message body.
        Uri uri = Uri.fromFile(new File(voiceRecord.getPath()));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, voiceRecord.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, voiceRecord.getPlayerMarksSharingContent());
        startActivity(Intent.createChooser(intent, "Share Record File"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mpManager.deleteMediaPlayerListener(this);
    }

    public void setCurrentImageDrawable(Drawable drawable) {
        playRecordButton.setImageDrawable(drawable);
    }

    /**
     * Acts as a state machine for the play button. START and STOPPED go to PLAYING (start or
     * restart), PLAYING goes to PAUSE, and PAUSE goes to PLAYING again. Every call sets RESULT_OK
     * and re-registers this activity as the player listener, and only the START branch enables
     * navigation.
     */
    public void playRecord() {
        setResult(RESULT_OK);
        mpManager.setMediaPlayerListener(this);

        switch (state) {
            case START:
                state = PlayerState.PLAYING;
                isPlaying = true;
                activateNavigation();
                setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                mpManager.startPlaying(voiceRecord);
                break;
            case PLAYING:
                state = PlayerState.PAUSE;
                isPlaying = false;
                setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_play));
                mpManager.pausePlaying();
                break;
            case PAUSE:
                state = PlayerState.PLAYING;
                isPlaying = true;
                setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                mpManager.continuePlaying();
                break;
            case STOPPED:
                state = PlayerState.PLAYING;
                isPlaying = true;
                setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                // Without a break, this case continues into default, which only breaks.
                mpManager.restartPlaying();
            default:
                break;
        }
    }

    /**
     * Resets the flag and the icon but leaves state unchanged, so the next tap still follows
     * whatever state holds.
     */
    public void changeFileAfterCompletion() {
        isPlaying = false;
        setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_play));
    }

    /**
     * The label named remaining here receives the elapsed position, formatted like the total
     * duration.
     */
    public void updateCurrentPosition(int currentPos) {
        remainingTextView.setText(MediaUtil.mediaHoursTime(currentPos));
        sbPlayProgress.setProgress(currentPos);
        recordNavigationButtonsAdapter.updateCurrentIndex(currentPos);
    }

    @Override
    public void onMPCompletion() {
        setCurrentImageDrawable(getResources().getDrawable(R.drawable.ic_audio_play));
        remainingTextView.setText(R.string.remain_time_default_format);
        state = PlayerState.STOPPED;
    }

    @Override
    public void onMPError() {
        Toast.makeText(this, R.string.media_player_error_message, Toast.LENGTH_LONG).show();
    }

    public void updateRemainingTime(String remainingTime) {
        remainingTextView.setText(remainingTime);
    }

    @Override
    public void updateMaxValue(int progressMax) {
        sbPlayProgress.setMax(progressMax);
    }

    /**
     * Every second, the loop posts an update to the UI thread, because views may only be changed
     * there. An interrupt during the sleep throws, leaves the loop and is logged.
     */
    private void runDurationTimer() {
        durationTimerThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        RecordNavigationActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress is pulled only while this record plays, so a paused or
                                // stopped player, or another record's playback, leaves the views
                                // unchanged.
                                if (isPlaying && mpManager.isPlaying()) {
                                    updateCurrentPosition(mpManager.getCurrentProgress());
                                }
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
}
