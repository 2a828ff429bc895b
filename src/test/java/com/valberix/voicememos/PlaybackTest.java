/*
 * Exercises RecordNavigationActivity's player through the same taps a user makes: openMemo builds
 * the list, taps a row and keeps the new screen and its seek bar in fields that the helpers read.
 * Playback runs on MPManager's shared player, which ShadowMediaPlayer backs with the duration that
 * storeMemo registered, so idleFor moves both the looper clock and the play position. Marks are
 * checked on the screen, through the navigation buttons' paint colours, and in the database after
 * VoiceRecord.refresh, which several tests poll.
 */
package com.valberix.voicememos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberix.voicememos.activities.MainActivity;
import com.valberix.voicememos.activities.RecordNavigationActivity;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.MPManager;
import com.valberix.voicememos.utils.FormatterUtil;
import com.valberix.voicememos.view.PlayProgressSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 to 9 and 14: open a memo, play it, mark it, navigate and clean its marks, go up. */
public class PlaybackTest extends AppTestBase {

    private MainActivity main;
    private RecordNavigationActivity screen;
    private PlayProgressSeekBar seekBar;

    private RecordNavigationActivity openFirstMemo() {
        // Dropping main makes openMemo build a fresh list that shows the memos stored since; as
        // the list puts the newest first, row 0 is the memo stored last, which the error test
        // relies on.
        main = null;
        return openMemo(0);
    }

    /** Opens the stored memos' list, unless it is open, then a memo, with a tap on its row. */
    private RecordNavigationActivity openMemo(int row) {
        // A list kept from an earlier call is reused, so its rows and started intents stay those
        // of the same MainActivity.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        ListView list = main.findViewById(R.id.voiceRecordsListView);
        // Waits for at least row + 1 rows.
        idleUntil(() -> list.getChildCount() > row);
        tap(list.getChildAt(row), 10);
        screen = openStarted(main, RecordNavigationActivity.class);
        seekBar = screen.findViewById(R.id.recordProgressSeekBar);
        return screen;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static MPManager player() {
        // Called with no context, after a screen has opened.
        return MPManager.getInstance(null);
    }

    private int position() {
        return player().getCurrentProgress();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int icon() {
        // Compares by the drawable's resource id, so checks read against R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.playRecordActionImageView)).getDrawable()).getCreatedFromResId();
    }

    /** The colour that a navigation button paints, or 0 when it is off. */
    private int navColour(int id) {
        Button button = screen.findViewById(id);
        // backgroundPaint is private, so it is read by reflection; a disabled button reports 0
        // whatever its paint holds.
        Paint paint = field(button, "backgroundPaint");
        return button.isEnabled() ? paint.getColor() : 0;
    }

    private int x(long millis) {
        // The pixel column where the seek bar draws the given time.
        return seekBar.calculateXbyProgress(millis);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowOpensTheMemoWithItsDetailsMarksAndLines() {
        VoiceRecord memo = storeMemo("walk", 60_000, 20_000, 40_000);
        openFirstMemo();

        assertEquals("walk", text(R.id.recordNameTextView));
        // storeMemo never sets a size, so getConvertedSize gets 0, which is below 1024, and prints
        // 0 B.
        assertEquals("0 B", text(R.id.recordSizeTextView));
        assertEquals(FormatterUtil.getSystemDateTimeFormat(screen).format(memo.getCreatedAt()), text(R.id.dateTextView));
        assertEquals("00:01:00", text(R.id.durationTextView));
        ListView marks = screen.findViewById(R.id.playerNavigationContentContainer);
        // Two marks give three rows: the list holds one row more than there are marks, and the
        // first mark sits at child 1.
        assertEquals(3, marks.getCount());
        assertEquals("00:00:20", StartTest.text(marks.getChildAt(1), R.id.markerTimeTextView));

        Bitmap drawn = Bitmap.createBitmap(seekBar.getWidth(), seekBar.getHeight(), Bitmap.Config.ARGB_8888);
        seekBar.draw(new Canvas(drawn));
        // storeMemo paints its first mark blue and the rest red; midway between them, at 30 s, the
        // top row stays transparent.
        assertEquals(0xFF2196f3, drawn.getPixel(x(20_000), 0));
        assertEquals(0xFFc62828, drawn.getPixel(x(40_000), 0));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(x(30_000), 0));
    }

    @Test
    public void theRowsPlayIconOpensTheMemoPlayingAndThenPausesIt() {
        storeMemo("walk", 60_000);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.voiceRecordsListView);
        idleUntil(() -> list.getChildCount() == 1);
        ImageView icon = list.getChildAt(0).findViewById(R.id.row_audio_list_item_iv_img);

        // The row's icon opens the screen already playing; after returning, the same icon pauses
        // and shows the play drawable.
        icon.performClick();
        screen = openStarted(main, RecordNavigationActivity.class);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_audio_pause, icon());
        screen.finish();
        returnResult(screen, main, screen.getIntent());

        icon.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_audio_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playPausesContinuesAndRestartsAfterCompletion() {
        storeMemo("talk", 10_000);
        openFirstMemo();

        click(R.id.playRecordActionImageView);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_audio_pause, icon());
        // After 3 s the player is paused, and play then resumes at exactly 3 000.
        idleFor(3_000);
        click(R.id.playRecordActionImageView);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_audio_play, icon());
        click(R.id.playRecordActionImageView);
        assertTrue(player().isPlaying());
        assertEquals(3_000, position());

        // 8 s is more than the 7 s left, so playback completes, the remaining text resets to its
        // default, and the next play starts from 0.
        idleFor(8_000);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_audio_play, icon());
        assertEquals(screen.getString(R.string.remain_time_default_format), text(R.id.remainingTextView));
        click(R.id.playRecordActionImageView);
        assertTrue(player().isPlaying());
        assertEquals(0, position());
    }

    @Test
    public void positionFollowsPlaybackAndTheThumbOrATapSeeks() {
        storeMemo("talk", 10_000);
        openFirstMemo();
        click(R.id.playRecordActionImageView);
        idleFor(2_000);
        // The text is polled until it shows 2 s, then the bar must agree at 2 000.
        idleUntil(() -> text(R.id.remainingTextView).equals("00:00:02"));
        assertEquals(2_000, seekBar.getProgress());

        Rect thumb = seekBar.getThumb().getBounds();
        float y = thumb.centerY();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.centerX(), y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x(6_000), y, 0));
        idle();
        // The seek bar keeps the finger's offset from the thumb's centre while it drags.
        assertEquals(6_000, position(), 400);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x(6_000), y, 0));

        // A lone finger up at 1 s, after the drag has ended, acts as a tap and seeks to within 100
        // ms of it.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x(1_000), y, 0));
        idle();
        assertEquals(1_000, position(), 100);
    }

    @Test
    public void aPlayerErrorOrAnUnreadableFileShowsTheErrorToast() {
        VoiceRecord memo = storeMemo("broken", 10_000);
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(10_000, 0);
        // The shadow raises a player error 500 ms into playback, which idleFor(1 000) passes.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(memo.getPath()), media);
        openFirstMemo();

        click(R.id.playRecordActionImageView);
        idleFor(1_000);
        assertEquals(screen.getString(R.string.media_player_error_message), ShadowToast.getTextOfLatestToast());

        screen.finish();
        // Resetting toasts keeps the first error's toast from passing the second check.
        ShadowToast.reset();
        VoiceRecord unreadable = storeMemo("unreadable", 10_000);
        // Setting this path as a data source throws IOException, so play must fail without
        // starting.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable.getPath()), new IOException("unreadable"));
        openFirstMemo();
        click(R.id.playRecordActionImageView);
        assertFalse(player().isPlaying());
        assertEquals(screen.getString(R.string.media_player_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMarkButtonAndATrackTouchAddStoredMarksButNotWithinASecond() {
        VoiceRecord memo = storeMemo("talk", 10_000);
        openFirstMemo();
        TextView clean = screen.findViewById(R.id.cleanMarksTextView);
        assertFalse(clean.isEnabled());
        Button markButton = screen.findViewById(R.id.setPlayerNoteButton);
        int shown = ((ColorDrawable) markButton.getBackground()).getColor();

        click(R.id.setPlayerNoteButton);
        // Two clicks at position 0 are expected to store one mark, at 10 ms; the second falls
        // within a second of the first.
        click(R.id.setPlayerNoteButton);
        click(R.id.playRecordActionImageView);
        // With the progress set to 3 000, the next mark is expected at 2 500.
        seekBar.setProgress(3_000);
        click(R.id.setPlayerNoteButton);
        float y = seekBar.getThumb().getBounds().centerY();
        // A touch down on the track at 7 s adds the third mark, within 100 ms of 7 000.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x(7_000), y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x(7_500), y, 0));

        List<PlayerMark> marks = memo.getPlayerMarks();
        // Polls until the database holds three marks and the last has its title; refresh refills
        // the same list object, so marks sees each reload.
        idleUntil(() -> memo.refresh() && marks.size() == 3 && marks.get(2).getTitle() != null);
        assertEquals(10, marks.get(0).getMilliseconds());
        // The first mark takes the colour that the mark button showed before the clicks.
        assertEquals(shown, marks.get(0).getColor());
        assertEquals(2_500, marks.get(1).getMilliseconds());
        assertEquals(7_000, marks.get(2).getMilliseconds(), 100);
        // Three marks give four rows.
        assertEquals(4, ((ListView) screen.findViewById(R.id.playerNavigationContentContainer)).getCount());
        assertTrue(clean.isEnabled());
    }

    @Test
    public void navigationButtonsTakeTheirMarksColoursAndSeekToThem() {
        storeMemo("talk", 10_000, 2_000, 5_000, 8_000);
        openFirstMemo();
        // storeMemo colours the first mark blue and later ones red, so at 0 ms start shows the
        // blue first mark, finish the red last one and next the blue 2 s mark, while prev and
        // current are off.
        int blue = 0xFF2196f3, red = 0xFFc62828;
        assertEquals(blue, navColour(R.id.startButton));
        assertEquals(red, navColour(R.id.finishButton));
        assertEquals(blue, navColour(R.id.nextButton));
        assertEquals(0, navColour(R.id.prevButton));
        assertEquals(0, navColour(R.id.currentButton));

        click(R.id.playRecordActionImageView);
        click(R.id.nextButton);
        assertEquals(2_000, position());
        click(R.id.nextButton);
        assertEquals(5_000, position());
        // At 5 s, current shows the red 5 s mark and prev the blue 2 s one.
        assertEquals(red, navColour(R.id.currentButton));
        assertEquals(blue, navColour(R.id.prevButton));
        click(R.id.prevButton);
        assertEquals(2_000, position());
        click(R.id.finishButton);
        assertEquals(8_000, position());
        // At the last mark there is no next mark, so its button is off.
        assertEquals(0, navColour(R.id.nextButton));
        click(R.id.startButton);
        assertEquals(2_000, position());
        idleFor(1_000);
        // After about a second of play past 2 s, current seeks back to the 2 s mark.
        click(R.id.currentButton);
        assertEquals(2_000, position());
    }

    @Test
    public void navigationIsOffWithoutMarksAndWhileAnotherMemoPlays() throws Exception {
        storeMemo("unmarked", 60_000);
        // Distinct creation times put marked at row 0 and unmarked at row 1.
        Thread.sleep(5);
        storeMemo("marked", 60_000, 2_000, 5_000);
        int[] buttons = {R.id.startButton, R.id.prevButton, R.id.currentButton, R.id.nextButton, R.id.finishButton};
        openMemo(1);
        // A memo without marks lights no navigation button.
        for (int id : buttons) {
            assertEquals(0, navColour(id));
        }
        screen.finish();

        ListView list = main.findViewById(R.id.voiceRecordsListView);
        // Row 1's icon starts the unmarked memo playing; its screen is closed at once, leaving the
        // player running.
        list.getChildAt(1).findViewById(R.id.row_audio_list_item_iv_img).performClick();
        openStarted(main, RecordNavigationActivity.class).finish();
        assertTrue(player().isPlaying());
        openMemo(0);
        // Real time passes before idle, so work off the main thread can post its results to the
        // new screen.
        Thread.sleep(1_500);
        idle();
        for (int id : buttons) {
            assertEquals(0, navColour(id));
        }
        // While another memo plays, this screen's seek bar and mark button are off too.
        assertFalse(seekBar.isEnabled());
        assertFalse(screen.findViewById(R.id.setPlayerNoteButton).isEnabled());
    }

    @Test
    public void cleanDeletesTheMarksEverywhereAndTurnsItselfOff() {
        VoiceRecord memo = storeMemo("talk", 10_000, 2_000, 5_000);
        openFirstMemo();
        TextView clean = screen.findViewById(R.id.cleanMarksTextView);
        assertTrue(clean.isEnabled());

        click(R.id.cleanMarksTextView);
        assertFalse(clean.isEnabled());
        // One row remains, as with no marks, and the start and finish buttons go off.
        assertEquals(1, ((ListView) screen.findViewById(R.id.playerNavigationContentContainer)).getCount());
        assertEquals(0, navColour(R.id.startButton));
        assertEquals(0, navColour(R.id.finishButton));
        // The deletion in the database is polled through refresh.
        idleUntil(() -> memo.refresh() && memo.getPlayerMarks().isEmpty());

        screen.finish();
        // Reopening from a fresh list shows that the marks are gone from storage too.
        openFirstMemo();
        assertEquals(1, ((ListView) screen.findViewById(R.id.playerNavigationContentContainer)).getCount());
    }

    @Test
    public void theUpArrowClosesTheMemo() {
        storeMemo("talk", 10_000);
        openFirstMemo();
        // android.R.id.home is the menu item of the action bar's up arrow.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
