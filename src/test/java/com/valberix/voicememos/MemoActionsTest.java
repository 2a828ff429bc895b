/*
 * Drives the memo actions end to end: each test stores memos with real files, opens MainActivity's
 * list and waits for its rows, opens a memo through a row click, then works the menu, the
 * confirmation dialog and row gestures. Results are checked at every layer an action touches: the
 * file on disk, VoiceRecordManager's records, the PlayerMark table, the list, toasts, and, for
 * analytics, the log lines under one tag. The fields main and list are set by openList, so
 * openMemo must come after it.
 */
package com.valberix.voicememos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.valberix.voicememos.activities.MainActivity;
import com.valberix.voicememos.activities.RecordNavigationActivity;
import com.valberix.voicememos.activities.RecordingActivity;
import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.MPManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 13 and 15: delete (menu and swipe), show the path, share, and log each action. */
public class MemoActionsTest extends AppTestBase {

    private MainActivity main;
    private ListView list;

    /**
     * Gives each memo 10 s and writes three bytes at its path, so a file exists whose removal the
     * delete tests can check.
     */
    private VoiceRecord storeMemoWithFile(String title, long... marks) throws Exception {
        VoiceRecord memo = storeMemo(title, 10_000, marks);
        try (FileOutputStream out = new FileOutputStream(memo.getPath())) {
            out.write(new byte[]{1, 2, 3});
        }
        return memo;
    }

    private void openList(int memos) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.voiceRecordsListView);
        // Polls until exactly that many rows are laid out; idleUntil fails the test after about
        // 500 rounds.
        idleUntil(() -> list.getChildCount() == memos);
    }

    private RecordNavigationActivity openMemo(int row) {
        // Passes the row index as both position and id; openStarted then builds the screen from
        // the intent that MainActivity started.
        list.performItemClick(list.getChildAt(row), row, row);
        return openStarted(main, RecordNavigationActivity.class);
    }

    private long storedMarks() throws Exception {
        // Counts every PlayerMark row in the table, not only one memo's marks.
        return HelperFactory.getDatabaseHelper().getEntityDao(PlayerMark.class).countOf();
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void menuDeleteAsksThenStopsPlaybackAndDropsTheMemoEverywhere() throws Exception {
        VoiceRecord memo = storeMemoWithFile("walk", 2_000);
        openList(1);
        RecordNavigationActivity screen = openMemo(0);
        // Playback is started first so the delete can be shown to stop it.
        screen.findViewById(R.id.playRecordActionImageView).performClick();
        idle();

        shadowOf(screen).clickMenuItem(R.id.deleteMenuItem);
        assertEquals("Do you want to delete walk?", dialogMessage());
        // The negative answer must leave both the screen and the file in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        assertTrue(new File(memo.getPath()).exists());

        shadowOf(screen).clickMenuItem(R.id.deleteMenuItem);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertFalse(MPManager.getInstance(app).isPlaying());
        assertFalse(new File(memo.getPath()).exists());
        assertTrue(VoiceRecordManager.getInstance(app).getRecords().isEmpty());
        // The marks' rows may go after the click returns, so their count is polled.
        idleUntil(() -> {
            try {
                return storedMarks() == 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Hands the screen's result back with its own intent as the request; the list then empties
        // and shows the deleted toast.
        returnResult(screen, main, screen.getIntent());
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.record_was_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swipeRightOnARowLeavesTapsWorkingSwipeLeftShowsTheDeleteButtonRightHidesItAndItDeletes() throws Exception {
        VoiceRecord older = storeMemoWithFile("older");
        // A short pause gives the two memos distinct creation times; the list shows the newest
        // first, so child 1 is older, as the final checks bear out.
        Thread.sleep(5);
        storeMemoWithFile("newer");
        openList(2);
        View row = list.getChildAt(1);
        View delete = row.findViewById(R.id.deleteButton);

        swipe(row, 50, 200, 10);
        // Moves the clock 300 ms so posted or timed work on the row finishes before the check.
        idleFor(300);
        assertEquals(View.GONE, delete.getVisibility());
        // A rightward swipe must not swallow the next tap, which still starts the memo's screen.
        tap(row, 100);
        assertEquals(RecordNavigationActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Swiped left, then back past its start: the row returns to its place.
        touch(row, MotionEvent.ACTION_DOWN, 200);
        // Moves left by 100 px from 200, then right to 350, which is 150 px past the start.
        touch(row, MotionEvent.ACTION_MOVE, 100);
        touch(row, MotionEvent.ACTION_MOVE, 350);
        touch(row, MotionEvent.ACTION_UP, 350);
        assertEquals(0, row.getTranslationX(), 0);
        assertEquals(1, row.getAlpha(), 0);
        // A swipe that the system cancels leaves taps working.
        touch(row, MotionEvent.ACTION_DOWN, 200);
        touch(row, MotionEvent.ACTION_MOVE, 150);
        touch(row, MotionEvent.ACTION_CANCEL, 150);
        tap(row, 100);
        assertEquals(RecordNavigationActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        swipe(row, 250, 100, 10);
        idleFor(300);
        // A right-to-left swipe of 150 px reveals the delete button; the reverse swipe hides it
        // again.
        assertEquals(View.VISIBLE, delete.getVisibility());
        swipe(row, 50, 200, 10);
        idleFor(300);
        assertEquals(View.GONE, delete.getVisibility());

        swipe(row, 250, 100, 10);
        idleFor(300);
        delete.performClick();
        // After the delete click, the row and its file go, the stored records hold only newer, and
        // the list is enabled again.
        idleFor(300);
        assertEquals(1, list.getCount());
        assertEquals("newer", StartTest.text(list.getChildAt(0), R.id.row_audio_list_item_tv_file_name));
        assertFalse(new File(older.getPath()).exists());
        List<VoiceRecord> stored = VoiceRecordManager.getInstance(app).getRecords();
        assertEquals(1, stored.size());
        assertEquals("newer", stored.get(0).getTitle());
        assertTrue(list.isEnabled());
    }

    private static void touch(View view, int action, float x) {
        // Every event shares down time and event time 0 and sits at y = 10.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void showPathAndShareHandOnTheMemosFile() throws Exception {
        // Marks at 2 s and 65 s give the shared text two lines, each made of the hours time and
        // the generated title: 00:00:02 02 s and 00:01:05 01 min 05 s.
        VoiceRecord memo = storeMemoWithFile("walk", 2_000, 65_000);
        openList(1);
        RecordNavigationActivity screen = openMemo(0);

        shadowOf(screen).clickMenuItem(R.id.getPathToFileMenuItem);
        assertEquals("The memo is stored in " + memo.getPath(), dialogMessage());

        shadowOf(screen).clickMenuItem(R.id.shareMenuItem);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(new File(memo.getPath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("walk", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("00:00:02 02 s\n00:01:05 01 min 05 s\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachActionLogsItsAnalyticsEvent() throws Exception {
        storeMemoWithFile("walk", 2_000, 5_000);
        openList(1);
        RecordNavigationActivity screen = openMemo(0);
        screen.findViewById(R.id.playRecordActionImageView).performClick();
        idle();
        // No idle runs between these clicks; the check reads only the logged events, in order.
        for (int id : new int[]{R.id.setPlayerNoteButton, R.id.startButton, R.id.finishButton,
                R.id.prevButton, R.id.nextButton, R.id.cleanMarksTextView}) {
            screen.findViewById(id).performClick();
        }
        shadowOf(screen).clickMenuItem(R.id.getPathToFileMenuItem);
        shadowOf(screen).clickMenuItem(R.id.shareMenuItem);
        // The delete dialog is left unanswered, yet DELETE is expected in the list.
        shadowOf(screen).clickMenuItem(R.id.deleteMenuItem);
        // Granted before the record button is clicked, so openStarted finds RecordingActivity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.recordButton).performClick();
        RecordingActivity recording = openStarted(main, RecordingActivity.class);
        recording.findViewById(R.id.setPlayerNoteButton).performClick();
        recording.onBackPressed();

        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Every line under the tag must be a select_content event carrying an item_id.
            assertTrue(item.msg.startsWith("select_content "));
            assertTrue(item.msg.contains("item_id="));
            // Keeps the word after item_name=; for MOVE_TO_MARK it appends a slash and the word
            // after method=, so a line holding item_name=MOVE_TO_MARK and method=FIRST becomes
            // MOVE_TO_MARK/FIRST.
            events.add(item.msg.replaceAll(".*item_name=(\\w+).*", "$1")
                    + (item.msg.contains("MOVE_TO_MARK") ? "/" + item.msg.replaceAll(".*method=(\\w+).*", "$1") : ""));
        }
        // The start and finish buttons map to FIRST and LAST; the list is compared exactly, so an
        // extra or missing event fails.
        assertEquals(List.of("ADD_MARK_ON_PREVIEW", "MOVE_TO_MARK/FIRST", "MOVE_TO_MARK/LAST", "MOVE_TO_MARK/PREV",
                "MOVE_TO_MARK/NEXT", "CLEAN_MEMOS", "PATH_TO_FILE", "SHARE", "DELETE", "START_RECORDING", "ADD_MARK_IN_RECORDING"), events);
    }
}
