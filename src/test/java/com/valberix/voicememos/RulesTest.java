/*
 * Checks the helpers the jobs rest on, one rule at a time and without going through the screens:
 * ColorChooser's colour order, MediaUtil and PlayerMark time texts, VoiceRecord identity, size
 * text and refresh, a delete whose file stays, the navigation adapter's enabled buttons and
 * drawing, PlayProgressSeekBar's touch mapping and mark spacing, RemovalSwipeAdapter's states, and
 * how the playback service and manager handle seeks. Memos are put into the database with
 * storeMemo where a rule needs stored data.
 */
package com.valberix.voicememos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.valberix.voicememos.adapters.RecordNavigationButtonsAdapter;
import com.valberix.voicememos.adapters.RemovalSwipeAdapter;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.MPManager;
import com.valberix.voicememos.services.MPService;
import com.valberix.voicememos.utils.MediaUtil;
import com.valberix.voicememos.view.ColorChooser;
import com.valberix.voicememos.view.PlayProgressSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTestBase {

    @Test
    public void colourChooserWalksEveryToneBeforeTheNextTintAndContinuesAfterALastColour() {
        ColorChooser chooser = new ColorChooser();
        // The six tones in the order they are handed out; getCurrentColor follows each step.
        int[] expected = {0xFF2196f3, 0xFFc62828, 0xFF4caf50, 0xFFe91e63, 0xFFfbc02d, 0xFF80d8ff};
        for (int colour : expected) {
            assertEquals(colour, chooser.getNextColor(true));
            assertEquals(colour, chooser.getCurrentColor().getColor());
        }
        // With false the chooser hands back the colour it stands on, the sixth, instead of moving
        // on.
        assertEquals(0xFF80d8ff, chooser.getNextColor(false));
        // Six calls above plus fourteen here make twenty steps, so the twenty-first call must come
        // back to the first colour.
        for (int i = 0; i < 14; i++) {
            chooser.getNextColor(true);
        }
        assertEquals(0xFF2196f3, chooser.getNextColor(true));

        // Sets the chooser's position to a given colour; the next call returns the colour that
        // follows it in the order.
        chooser.setCurrentLastColor(0xFF8bc34a);
        assertEquals(0xFFad1457, chooser.getNextColor(true));
    }

    @Test
    public void mediaTimesAndMarkTitles() {
        // 3_725_000 ms is 3725 s, or 62 min 5 s; the minutes form doesn't roll over into hours.
        // 65_999 ms drops its part-second and gives 65 s, shown as 01:05.
        assertEquals("62:05", MediaUtil.mediaMinutesTime(3_725_000));
        assertEquals("01:05", MediaUtil.mediaMinutesTime(65_999));
        assertEquals("01:02:05", MediaUtil.mediaHoursTime(3_725_000));
        // 360_000_000 ms is 100 h, so the hours field widens past two digits.
        assertEquals("100:00:00", MediaUtil.mediaHoursTime(360_000_000));
        assertEquals("05 s", PlayerMark.generateTitle(5_000, app));
        // Hours and minutes appear only when not zero: 3_600_000 ms gives "01 h 00 s", with no
        // minutes but seconds still shown.
        assertEquals("01 h 02 min 05 s", PlayerMark.generateTitle(3_725_000, app));
        assertEquals("01 h 00 s", PlayerMark.generateTitle(3_600_000, app));
    }

    @Test
    public void memosCompareByIdShowTheirSizeAndRefreshOnlyWhenStored() {
        VoiceRecord memo = storeMemo("walk", 10_000, 5_000, 2_000);
        // A memo that was never stored can't refresh, and a copy with the same title still isn't
        // equal, since equality goes by id.
        VoiceRecord copy = new VoiceRecord();
        assertFalse(copy.refresh());
        copy.setTitle("walk");
        assertFalse(memo.equals(copy));

        List<VoiceRecord> stored = VoiceRecordManager.getInstance(app).getRecords();
        assertEquals(memo, stored.get(0));
        assertTrue(stored.get(0).refresh());
        // Marks stored as 5_000 and 2_000 come back in ascending time.
        assertEquals(Arrays.asList(2_000L, 5_000L), Arrays.asList(stored.get(0).getPlayerMarks().get(0).getMilliseconds(),
                stored.get(0).getPlayerMarks().get(1).getMilliseconds()));
        memo.setSize(512);
        // Sizes under 1024 are shown in bytes; 1536 is 1.5 KB with one decimal, and 2 * 1024 *
        // 1024 is 2.0 MB.
        assertEquals("512 B", memo.getConvertedSize());
        memo.setSize(1536);
        assertEquals("1.5 KB", memo.getConvertedSize());
        memo.setSize(2 * 1024 * 1024);
        assertEquals("2.0 MB", memo.getConvertedSize());
    }

    @Test
    public void aMemoWhoseFileCannotBeDeletedStaysStored() {
        VoiceRecord memo = storeMemo("locked", 10_000);
        File file = new File(memo.getPath());
        // A directory with an entry inside sits at the memo's path, and File.delete returns false
        // for a non-empty directory.
        assertTrue(file.mkdirs() && new File(file, "inside").mkdir());

        VoiceRecordManager.getInstance(app).deleteVoiceRecord(memo);
        // When the file can't be deleted, the database row stays.
        assertEquals(1, VoiceRecordManager.getInstance(app).getRecords().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void navigationButtonsFollowTheMarkBeforeThePositionAndASingleMarksNearerEnd() {
        // A plain activity gives the context needed to inflate the button layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View buttons = View.inflate(activity, R.layout.record_navigation_view, null);
        List<PlayerMark> offered = new ArrayList<>();
        // Each callback adds the mark it is given, so offered keeps the marks in click order.
        RecordNavigationButtonsAdapter adapter = new RecordNavigationButtonsAdapter(activity, buttons, 10_000,
                new RecordNavigationButtonsAdapter.OnRecordNavigationButtonClickListener() {
                    public void onStartClick(PlayerMark mark) { offered.add(mark); }
                    public void onLastClick(PlayerMark mark) { offered.add(mark); }
                    public void onNextClick(PlayerMark mark) { offered.add(mark); }
                    public void onPrevClick(PlayerMark mark) { offered.add(mark); }
                    public void onCurrentClick(PlayerMark mark) { offered.add(mark); }
                });
        List<PlayerMark> marks = new ArrayList<>(Arrays.asList(new PlayerMark(2_000), new PlayerMark(5_000), new PlayerMark(8_000)));
        adapter.setNavigationLines(marks);

        // With the position on the 5_000 mark, the current, previous and next clicks offer only
        // the marks at 2_000 and 5_000, in that order, and previous is disabled afterwards.
        adapter.updateCurrentIndex(5_000);
        click(buttons, R.id.currentButton, R.id.prevButton, R.id.nextButton);
        assertEquals(Arrays.asList(marks.get(0), marks.get(1)), offered);
        assertFalse(buttons.findViewById(R.id.prevButton).isEnabled());
        // Past the last mark there is no next mark.
        adapter.updateCurrentIndex(9_000);
        assertFalse(buttons.findViewById(R.id.nextButton).isEnabled());
        // With only the marks at 2_000 and 5_000, current is disabled at 9_000 and also at 1_000,
        // before any mark.
        adapter.setNavigationLines(new ArrayList<>(marks.subList(0, 2)));
        assertFalse(buttons.findViewById(R.id.currentButton).isEnabled());
        adapter.updateCurrentIndex(1_000);
        assertFalse(buttons.findViewById(R.id.currentButton).isEnabled());

        // A single mark in a 10_000 ms memo: at 5_010 start is enabled and finish is not, and one
        // millisecond later, at 5_011, the two swap.
        adapter.setNavigationLines(new ArrayList<>(Arrays.asList(new PlayerMark(5_010))));
        assertTrue(buttons.findViewById(R.id.startButton).isEnabled());
        assertFalse(buttons.findViewById(R.id.finishButton).isEnabled());
        adapter.setNavigationLines(new ArrayList<>(Arrays.asList(new PlayerMark(5_011))));
        assertFalse(buttons.findViewById(R.id.startButton).isEnabled());
        assertTrue(buttons.findViewById(R.id.finishButton).isEnabled());

        // A triangle drawn again at a smaller size shows the new triangle alone.
        View previous = buttons.findViewById(R.id.prevButton);
        // Drawn first at 100 px, then at 50 px: the pixel at (10, 48) must be empty and (10, 25)
        // must be drawn, so nothing of the larger triangle remains.
        previous.layout(0, 0, 100, 100);
        previous.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        previous.layout(0, 0, 50, 50);
        Bitmap drawn = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        previous.draw(new Canvas(drawn));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(10, 48));
        assertTrue(drawn.getPixel(10, 25) != Color.TRANSPARENT);
    }

    /**
     * Clicks the views in the order their ids are given.
     */
    private static void click(View parent, int... ids) {
        for (int id : ids) {
            parent.findViewById(id).performClick();
        }
    }

    @Test
    public void seekBarMapsTouchesToTimeAndDropsMarksWithinASecond() {
        PlayProgressSeekBar seekBar = new PlayProgressSeekBar(app);
        // Padding of 50 on each side of a 500 px bar leaves a 400 px track, from 50 to 450, for
        // 60_000 ms.
        seekBar.setPadding(50, 0, 50, 0);
        seekBar.layout(0, 0, 500, 40);
        seekBar.setMax(60_000);
        seekBar.draw(new Canvas(Bitmap.createBitmap(500, 40, Bitmap.Config.ARGB_8888)));
        List<PlayerMark> marks = new ArrayList<>(Arrays.asList(new PlayerMark(30_000)));
        seekBar.setPlayerMarks(marks);
        List<Long> added = new ArrayList<>();
        seekBar.addStickerLineListener(mark -> added.add(mark.getMilliseconds()));

        // x = 250 gives (250 - 50) / 400 * 60_000 = 30_000; x = 20 lies before the track and gives
        // 0; x = 480 lies past it and gives 60_000. The reverse maps 30_000 back to 250.
        assertEquals(30_000, seekBar.calculateTouchProgress(touch(250)), 0);
        assertEquals(0, seekBar.calculateTouchProgress(touch(20)), 0);
        assertEquals(60_000, seekBar.calculateTouchProgress(touch(480)), 0);
        assertEquals(250, seekBar.calculateXbyProgress(30_000));

        // 30_999 and 29_001 lie within a second of the mark at 30_000 and are dropped; 31_000 is a
        // full second away and is kept.
        seekBar.addStickerLine(30_999);
        seekBar.addStickerLine(29_001);
        seekBar.addStickerLine(31_000);
        // The touches add nothing: the one at 255 is about 30_750 ms, among the marks, and the one
        // at 400 comes after marks were switched off; only 31_000 reaches the listener.
        seekBar.onTouchTrack(touch(255));
        seekBar.allowSetPlayerMarks(false);
        seekBar.onTouchTrack(touch(400));
        assertEquals(Arrays.asList(31_000L), added);
    }

    /**
     * A press at x, with y = 10 inside the 40 px height.
     */
    private static MotionEvent touch(float x) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0);
    }

    @Test
    public void removableRowFollowsTheRemovedRowsShift() {
        // Only the removable-state bookkeeping is checked, so the abstract members are stubs.
        RemovalSwipeAdapter adapter = new RemovalSwipeAdapter() {
            public void enableDeleteButton(View view, boolean enable) { }
            public void removeItem(int position) { }
            public int getCount() { return 0; }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, android.view.ViewGroup parent) { return null; }
        };
        // After these three calls rows 2 and 0 count as removable and row 3 doesn't.
        adapter.putToRemovableState(1, 3);
        adapter.putToRemovableState(4, 0);
        adapter.putToRemovableState(2, 2);
        assertTrue(adapter.isInRemovableState(2));
        assertTrue(adapter.isInRemovableState(0));
        assertFalse(adapter.isInRemovableState(3));
        adapter.cleanRemovableStates();
        assertFalse(adapter.isInRemovableState(2));
    }

    @Test
    public void aSeekBeforeThePlayerIsPreparedIsAppliedWhenItStartsAndAStoppedPlayerStartsAgain() {
        VoiceRecord memo = storeMemo("walk", 10_000);
        // Players refuse calls that their state doesn't allow, as on a phone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MPService service = Robolectric.buildService(MPService.class).create().get();
        service.setCurrentVoiceRecord(memo);
        // A seek before playing must be kept and applied once the player starts, so progress reads
        // 4_000.
        service.seekTo(4_000);
        service.startPlaying(memo);
        idle();
        assertTrue(service.isPlaying());
        assertEquals(4_000, service.getCurrentProgress());

        // After a stop, both startPlaying and continuePlaying must play again.
        service.stopPlaying();
        service.startPlaying(memo);
        idle();
        assertTrue(service.isPlaying());
        service.stopPlaying();
        service.continuePlaying();
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void thePlayerManagerSeeksAndReadsNothingBeforeItsServiceConnects() {
        // No service is bound, so seekTo is ignored and progress reads 0 rather than failing.
        MPManager manager = new MPManager(app);
        manager.seekTo(1_000);
        assertEquals(0, manager.getCurrentProgress());
    }
}
