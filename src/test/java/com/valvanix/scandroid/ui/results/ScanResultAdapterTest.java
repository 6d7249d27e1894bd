/*
 * Exercises ScanResultAdapter, the history list model, directly: setting, adding, filtering,
 * updating and removing items. shown() joins the visible items' data in display order. The
 * pending-delete test loads rows through reloadItems() from the database. It drives the
 * three-second delete timer by advancing Robolectric's main looper. The database is emptied before
 * each test, so reloads see only the rows that test writes.
 */
package com.valvanix.scandroid.ui.results;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.dao.ScanResultDao;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the history list: order, filter, pending delete with undo, update. */
@RunWith(RobolectricTestRunner.class)
public class ScanResultAdapterTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh adapter.
     */
    private final ScanResultAdapter adapter = new ScanResultAdapter(RuntimeEnvironment.getApplication(), null);
    private ScanResultDao db;

    @Before
    public void setUp() {
        db = SDApplication.getInstance().getDatabase();
        db.deleteAll();
    }

    private static ScanResultEntity scan(String data, long time) {
        return new ScanResultEntity(data, 64, time);
    }

    private String shown() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            b.append(i > 0 ? "," : "").append(((ScanResultEntity) adapter.getItem(i)).getData());
        }
        return b.toString();
    }

    @Test
    public void newestFirstAcrossLoadsAndAdds() {
        // Items sort newest first whatever order they arrive in: 3_000_000_000, above
        // Integer.MAX_VALUE, comes first, then 5, 4 and 1, so the ordering compares full long
        // times.
        adapter.setItems(Arrays.asList(scan("a", 5), scan("b", 3_000_000_000L), scan("c", 1)));
        adapter.addItems(Arrays.asList(scan("d", 4)));
        assertEquals("b,a,d,c", shown());
        // an empty store loads as null: the list empties
        adapter.setItems(null);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void filterByDataInfoOrNoteIgnoringCase() {
        ScanResultEntity info = scan("one", 1);
        info.setInfo1("Big BOOK title");
        ScanResultEntity note = scan("two", 2);
        note.setNote("a Book to read");
        adapter.setItems(Arrays.asList(info, note, scan("Bookmark", 3), scan("other", 4)));

        // Matching ignores case and looks at data, info1 and note. "bOoK" keeps Bookmark (data),
        // two (note) and one (info1), newest first.
        adapter.setFilter("bOoK");
        assertEquals("Bookmark,two,one", shown());
        // a new entry or a reload passes the filter too
        adapter.addItems(Arrays.asList(scan("five", 5), scan("book five", 6)));
        assertEquals("book five,Bookmark,two,one", shown());
        // Position 1 is Bookmark; once removed, it is also missing after the filter is cleared.
        adapter.removeItem((ScanResultEntity) adapter.getItem(1));
        assertEquals("book five,two,one", shown());

        // An empty or null filter shows everything left: book five, five, other, two and one.
        adapter.setFilter("");
        assertEquals("book five,five,other,two,one", shown());
        adapter.setFilter("nothing");
        assertEquals(0, adapter.getItemCount());
        adapter.setFilter(null);
        assertEquals(5, adapter.getItemCount());
    }

    @Test
    public void pendingDeleteShowsUndoAndCommitsAfterThreeSeconds() {
        db.createOrUpdate(scan("kept", 1));
        db.createOrUpdate(scan("gone", 2));
        adapter.setDeleteEnabled(true);
        adapter.reloadItems();
        assertEquals("gone,kept", shown());

        // Marking only flags the row. It stays listed, and its view shows a red background and the
        // undo button until the timer runs.
        adapter.markForDeletion(0);
        assertTrue(adapter.isPendingDelete(0));
        assertFalse(adapter.isPendingDelete(1));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)), 0);
        adapter.onBindViewHolder(holder, 0);
        View undo = holder.itemView.findViewById(R.id.undo_button);
        assertEquals(0xFFFF0000, ((ColorDrawable) holder.itemView.getBackground()).getColor());
        assertEquals(View.VISIBLE, undo.getVisibility());

        // Undo cancels the pending delete: even five seconds later, past the three-second delay,
        // both rows stay in the database.
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(adapter.isPendingDelete(0));
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals("gone", ((TextView) holder.itemView.findViewById(R.id.txtData)).getText().toString());
        assertEquals(2, db.getAll().size());

        // Marking the same row twice still gives one delete. At 2.9 s the row is still listed; by
        // 3.1 s it is gone from the list and the database, and the other row remains.
        adapter.markForDeletion(0);
        adapter.markForDeletion(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals("gone,kept", shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("kept", shown());
        assertNull(db.getByTime(2));
        assertNotNull(db.getByTime(1));
    }

    @Test
    public void updateReplacesTheEntryWithTheSameTime() {
        adapter.setItems(Arrays.asList(scan("first x", 1), scan("second x", 2)));
        adapter.setFilter("x");
        // Updating matches on time, not data: the entry with time 1 is replaced in the filtered
        // view and the full list, while an unknown time such as 9 changes nothing.
        adapter.updateItem(scan("first x edited", 1));
        assertEquals("second x,first x edited", shown());
        // the full list holds the new entry as well
        adapter.setFilter(null);
        assertEquals("second x,first x edited", shown());
        // an entry that is not shown is left alone
        adapter.updateItem(scan("unknown", 9));
        assertEquals("second x,first x edited", shown());
    }
}
