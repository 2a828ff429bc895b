/*
 * Drives the recording flow through Robolectric. MainActivity's record button leads, once the
 * microphone permission is held, to RecordingActivity, which runs a foreground RecordService
 * holding a MediaRecorder. Most tests start through startRecording and keep the main activity in
 * the main field so that a later step can hand the recording screen's result back to it. They then
 * act on the screen, on the service's notification actions or on the dialogs, and check what
 * VoiceRecordManager has stored. RefusingMediaRecorder swaps in a recorder whose start always
 * fails, for the failure path.
 */
package com.valberix.voicememos;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valberix.voicememos.activities.MainActivity;
import com.valberix.voicememos.activities.RecordingActivity;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.RecordManager;
import com.valberix.voicememos.services.RecordService;
import com.valberix.voicememos.utils.io.RecordDirUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 to 4: record a memo, mark it while recording, stop and save it. */
public class RecordTest extends AppTestBase {

    /**
     * Set each time a main activity is built; the naming test uses it to receive the recording
     * screen's result.
     */
    private MainActivity main;

    /**
     * Grants the microphone first so the click goes straight to the recording screen instead of to
     * a permission request, which the first test shows happens without the grant. The final idle
     * lets the started recording settle before callers read the service or its recorder.
     */
    private RecordingActivity startRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recordButton).performClick();
        RecordingActivity recording = openStarted(main, RecordingActivity.class);
        idle();
        return recording;
    }

    /**
     * Reads the service held in the RecordManager singleton's recordService field; callers use it
     * only after startRecording, while a recording is running.
     */
    private RecordService service() {
        return field(RecordManager.getInstance(app), "recordService");
    }

    /**
     * Tests that read get(0) have a single memo stored at that point.
     */
    private List<VoiceRecord> stored() {
        return VoiceRecordManager.getInstance(app).getRecords();
    }

    @Test
    public void recordButtonAsksForTheMicrophoneAndRecordsOnlyOnceGranted() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recordButton).performClick();

        // Without the grant the click asks for RECORD_AUDIO, and the permission request shows up
        // as a started-for-result intent, which the next assertion takes off the queue.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // A denial must start nothing, so the queue stays empty after the request intent was
        // taken.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        // The grant is applied to the app before the callback, so any recheck of the permission
        // inside the callback sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(RecordingActivity.class.getName(), shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void recordingRunsInTheForegroundAndShowsItsDuration() throws Exception {
        RecordingActivity recording = startRecording();

        // Stop is action 0 and Add mark is action 1; later tests fire these actions by index.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.stop), notification.actions[0].title);
        assertEquals(app.getString(R.string.add_mark), notification.actions[1].title);
        MediaRecorder recorder = field(service(), "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The output file sits in the records directory and its name begins with record_.
        assertTrue(shadowOf(recorder).getOutputPath().startsWith(RecordDirUtil.getRecordsDir(app).getPath() + "/record_"));
        assertTrue(((TextView) recording.findViewById(R.id.dateTextView)).getText().length() > 0);

        // Sleeping past one second of real time lets the duration reach one second; idleUntil then
        // runs queued work until the screen shows 00:00:01.
        Thread.sleep(1100);
        TextView duration = recording.findViewById(R.id.durationTextView);
        idleUntil(() -> duration.getText().toString().equals("00:00:01"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification is updated with the same duration text under
        // RECORDING_NOTIFICATION_ID.
        assertEquals("00:00:01", shadowOf(manager).getNotification(RecordService.RECORDING_NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Back stops and saves the memo, as a later test checks, so no recording is left running.
        recording.onBackPressed();
    }

    @Test
    public void marksFromTheButtonAndTheNotificationTakeTheShownColour() throws Exception {
        RecordingActivity recording = startRecording();
        View markButton = recording.findViewById(R.id.setPlayerNoteButton);
        ViewGroup marks = recording.findViewById(R.id.playerMarkersContainer);

        // The button's background shows the colour the next mark will take; a click must move it
        // on to another colour.
        int shown = ((ColorDrawable) markButton.getBackground()).getColor();
        markButton.performClick();
        int next = ((ColorDrawable) markButton.getBackground()).getColor();
        assertNotEquals(shown, next);
        // The notification's Add mark action makes the second mark, which must take the colour the
        // button showed after the first click.
        shadowOf(service()).getLastForegroundNotification().actions[1].actionIntent.send();
        idle();

        // Both marks fall inside the first second, so each shows 00:00:00 and the title "00"
        // followed by the seconds word.
        assertEquals(2, marks.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView time = marks.getChildAt(i).findViewById(R.id.markerTimeTextView);
            assertEquals(i == 0 ? shown : next, ((ColorDrawable) time.getBackground()).getColor());
            assertEquals("00:00:00", time.getText().toString());
            assertEquals("00 " + app.getString(R.string.second), StartTest.text(marks.getChildAt(i), R.id.playerMarkerTextView));
        }
        recording.onBackPressed();
    }

    @Test
    public void stopAsksForANameThenStoresTheMemoAndItsMarks() {
        RecordingActivity recording = startRecording();
        // One mark is made before stopping, so the stored memo must carry exactly one.
        recording.findViewById(R.id.setPlayerNoteButton).performClick();
        recording.findViewById(R.id.recordingStopButton).performClick();
        idle();

        // Stop opens a dialog with a name field instead of saving at once.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.recordNameEditText)).setText("Groceries");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(recording.isFinishing());
        // The recording screen's own intent is passed to main as its result; the list is then
        // expected to show the new memo.
        returnResult(recording, main, recording.getIntent());

        ListView list = main.findViewById(R.id.voiceRecordsListView);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Groceries", StartTest.text(list.getChildAt(0), R.id.row_audio_list_item_tv_file_name));
        VoiceRecord memo = stored().get(0);
        // refresh returns true only for a memo found in the database, as RulesTest shows; after it
        // the mark list is read.
        assertTrue(memo.refresh());
        assertEquals(1, memo.getPlayerMarks().size());
        assertTrue(memo.getPath().startsWith(RecordDirUtil.getRecordsDir(app).getPath()));
    }

    @Test
    public void blankNameBackAndNotificationStopSaveUnderTheDefaultTitle() throws Exception {
        // The default title: two digits, slash, two digits, slash, four digits, a space, then
        // two-digit hours and minutes.
        String defaultTitle = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d";

        RecordingActivity recording = startRecording();
        recording.findViewById(R.id.recordingStopButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming with the name field left blank still saves, under the default title.
        assertTrue(stored().get(0).getTitle().matches(defaultTitle));

        // The second way to stop is back: it saves without a dialog and says so in a toast.
        recording = startRecording();
        recording.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.record_was_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(recording.isFinishing());

        recording = startRecording();
        // The third way is the notification's Stop action; by now each of the three stops has left
        // one memo.
        shadowOf(service()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertTrue(recording.isFinishing());
        assertEquals(3, stored().size());
        for (VoiceRecord memo : stored()) {
            // None of the three ways takes a name, so every memo must carry the default title.
            assertTrue(memo.getTitle().matches(defaultTitle));
        }
    }

    /**
     * A recorder as the phone has it with a busy microphone, or with an output that can't be
     * written: it starts only once prepared, and a refused start leaves it in its error state.
     */
    @Implements(MediaRecorder.class)
    public static class RefusingMediaRecorder extends ShadowMediaRecorder {
        /**
         * Static so that a test can set it before the activity creates its recorder; it outlives
         * the test, hence its reset at the end.
         */
        static boolean unwritable;
        /**
         * Per recorder: prepared records that prepare ran, and failed records a refused start so
         * that the recorder then stays in its error state.
         */
        private boolean prepared, failed;

        /**
         * After a refused start prepare throws IllegalStateException; with unwritable set it
         * throws IOException, as the real prepare may when the output can't be opened.
         */
        @Implementation
        protected void prepare() {
            if (failed) {
                throw new IllegalStateException("error state");
            }
            if (unwritable) {
                // This override declares no checked exception, so raise throws the IOException
                // past the compiler and the caller still sees an IOException.
                RefusingMediaRecorder.<RuntimeException>raise(new IOException("read-only"));
            }
            prepared = true;
        }

        /**
         * Every start fails and leaves the recorder failed; the message tells whether prepare had
         * run.
         */
        @Implementation
        protected void start() {
            failed = true;
            throw new IllegalStateException(prepared ? "busy" : "not prepared");
        }

        /**
         * The cast to E is erased, so the checked exception is thrown unchanged; calling it with E
         * as RuntimeException needs no throws clause.
         */
        @SuppressWarnings("unchecked")
        private static <E extends Exception> void raise(Exception e) throws E {
            throw (E) e;
        }
    }

    @Test
    @Config(shadows = RefusingMediaRecorder.class)
    public void recordingThatCannotStartIsDroppedAndSaysSo() {
        // The first run stands for a busy microphone, the second for an unwritable output; both
        // must show the same dialog, finish the screen and store nothing.
        for (boolean unwritable : new boolean[]{false, true}) {
            RefusingMediaRecorder.unwritable = unwritable;
            RecordingActivity recording = startRecording();
            idle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.cant_start_recording), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(recording.isFinishing());
            assertEquals(0, stored().size());
            // Clears the latest dialog so the second run can't read the first run's dialog.
            ShadowDialog.reset();
        }
        // Set back because the flag is static and would otherwise reach later tests.
        RefusingMediaRecorder.unwritable = false;
    }

    @Test
    public void aRecreatedScreenGoesOnWithTheSameRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.recordButton).performClick();
        // The screen is built from the intent the click started, so that its controller can
        // recreate it as a configuration change would.
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        idle();
        // The first instance's timer thread; it must end once that instance is gone.
        Thread firstTimer = field(controller.get(), "durationTimerThread");
        Thread.sleep(1100);

        // After recreation the old timer must stop within two seconds, and only one
        // RecordingBroadcastReceiver may stay registered, so the new screen doesn't get each
        // broadcast twice.
        RecordingActivity recording = controller.recreate().get();
        firstTimer.join(2_000);
        assertFalse(firstTimer.isAlive());
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers += wrapper.getBroadcastReceiver() instanceof RecordingActivity.RecordingBroadcastReceiver ? 1 : 0;
        }
        assertEquals(1, receivers);
        recording.findViewById(R.id.setPlayerNoteButton).performClick();
        ViewGroup marks = recording.findViewById(R.id.playerMarkersContainer);
        // A mark taken on the new screen reads at least one second, so it joined the running
        // recording rather than starting a new one from zero.
        assertTrue(((TextView) marks.getChildAt(0).findViewById(R.id.markerTimeTextView)).getText().toString().matches("00:00:0[1-9]"));
        TextView duration = recording.findViewById(R.id.durationTextView);
        idleUntil(() -> duration.getText().toString().matches("00:00:0[1-9]"));
        recording.onBackPressed();
        idle();
        // Back on the new screen saves the one recording that ran through both instances.
        assertEquals(1, stored().size());
    }
}
