/*
 * Starts MainActivity against an empty database and against one with two memos, then checks the
 * empty-list message, the database helper, the single bound service connection, and the order and
 * content of the list rows. The text helper is shared with RecordTest.
 */
package com.valberix.voicememos;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valberix.voicememos.activities.MainActivity;
import com.valberix.voicememos.database.HelperFactory;
import com.valberix.voicememos.utils.FormatterUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the app starts, opens its database, binds the player and lists the memos. */
public class StartTest extends AppTestBase {

    @Test
    public void startWithoutMemosShowsTheNoRecordsMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView message = main.findViewById(R.id.noRecordMessageTextView);
        // The message is waited for, not read at once, since the list may fill only after queued
        // work runs.
        idleUntil(() -> message.getVisibility() == View.VISIBLE);

        assertEquals(main.getString(R.string.no_records), message.getText().toString());
        assertNotNull(HelperFactory.getDatabaseHelper());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(0, ((ListView) main.findViewById(R.id.voiceRecordsListView)).getCount());
    }

    @Test
    public void startListsStoredMemosNewestFirst() throws Exception {
        storeMemo("older", 65_000);
        // The short pause gives the two memos different creation times, so their order is fixed.
        Thread.sleep(5);
        storeMemo("newer", 3_725_000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.voiceRecordsListView);
        idleUntil(() -> list.getChildCount() == 2);

        View first = list.getChildAt(0);
        assertEquals("newer", text(first, R.id.row_audio_list_item_tv_file_name));
        // The size column shows the length in hours form: 3_725_000 ms is 01:02:05, and 65_000 ms
        // below is 00:01:05.
        assertEquals("01:02:05", text(first, R.id.row_audio_list_item_tv_file_size));
        // Only the first eight characters are compared, so a clock tick between storing and
        // checking doesn't fail the test.
        assertEquals(FormatterUtil.getSystemDateTimeFormat(main).format(new java.util.Date()).substring(0, 8),
                text(first, R.id.dateTextView).substring(0, 8));
        assertEquals(R.drawable.ic_audio_play, shadowOf(((ImageView) first.findViewById(R.id.row_audio_list_item_iv_img)).getDrawable()).getCreatedFromResId());
        assertEquals("older", text(list.getChildAt(1), R.id.row_audio_list_item_tv_file_name));
        assertEquals("00:01:05", text(list.getChildAt(1), R.id.row_audio_list_item_tv_file_size));
        assertEquals(View.GONE, main.findViewById(R.id.noRecordMessageTextView).getVisibility());
    }

    /**
     * Reads the text of the TextView with the given id inside a row.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
