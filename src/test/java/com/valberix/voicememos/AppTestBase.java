package com.valberix.voicememos;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.database.managers.PlayerMarkManager;
import com.valberix.voicememos.database.managers.VoiceRecordManager;
import com.valberix.voicememos.database.model.PlayerMark;
import com.valberix.voicememos.database.model.VoiceRecord;
import com.valberix.voicememos.managers.MPManager;
import com.valberix.voicememos.managers.RecordManager;
import com.valberix.voicememos.utils.io.RecordDirUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a new phone that Robolectric plays, and does the phone's part: it idles the
 * main thread, builds the screen that an activity starts and tells the player the memos' media.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected final Application app = (Application) RuntimeEnvironment.getApplication();

    /**
     * The app's singletons outlive a test's Application; a new process starts without them.
     */
    @After
    public void endProcess() throws Exception {
        HelperFactory.releaseDatabaseHelper();
        for (Class<?> holder : Arrays.asList(MPManager.class, RecordManager.class,
                VoiceRecordManager.class, PlayerMarkManager.class, RecordDirUtil.class)) {
            for (Field field : holder.getDeclaredFields()) {
                if (field.getType() == holder || field.getName().equals("recordsDir")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main thread until the condition holds, giving background work up to 5 s. */
    protected static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread while the clock moves on by the given time. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the screen that the activity started last, as the phone does, and returns it. */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        T next = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return next;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void returnResult(Activity finished, Activity to, Intent started) {
        shadowOf(to).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** Stores a memo with marks at the given times through the app's own manager. */
    protected VoiceRecord storeMemo(String title, int duration, long... markTimes) {
        VoiceRecord record = new VoiceRecord();
        record.setTitle(title);
        record.setPath(RecordDirUtil.getNewRecordFileName(app).replace(".aac", "_" + title + ".aac"));
        record.setDuration(duration);
        ArrayList<PlayerMark> marks = new ArrayList<>();
        int color = 0xFF2196f3;
        for (long time : markTimes) {
            PlayerMark mark = new PlayerMark(time);
            mark.setColor(color);
            mark.setTitle(PlayerMark.generateTitle(time, app));
            mark.setVoiceRecord(record);
            marks.add(mark);
            color = 0xFFc62828;
        }
        VoiceRecordManager.getInstance(app).createVoiceRecord(record, marks);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getPath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
        return record;
    }

    /** A finger down, moved and up on the view, at view coordinates. */
    protected static void swipe(View view, float fromX, float toX, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** A finger down and up on the view, at view coordinates. */
    protected static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
