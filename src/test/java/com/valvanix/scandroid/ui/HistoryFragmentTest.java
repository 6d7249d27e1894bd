/*
 * Drives the history screen through MainActivity. Each test empties the app's scan store, seeds
 * entries, forces appEnabled, and opens the drawer's history item. It then checks the RecyclerView
 * rows, the toolbar menu and the store itself. The test advances main-looper time by hand with
 * idle and idleFor, so swipe handling, the delayed removal after a swipe, and dialog callbacks run
 * only when the test allows it. The fragment reads the same ScanResultDao the test writes to.
 */
package com.valvanix.scandroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.dao.ScanResultDao;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The history screen as the drawer opens it, behind the licence gate. */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    private ScanResultDao db;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // The application-wide store, cleared before each test so earlier entries don't show up as
        // rows.
        db = SDApplication.getInstance().getDatabase();
        db.deleteAll();
    }

    private void openHistory() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the start's queued work finish before appEnabled is set and propagated, as an
        // allowed start would do.
        idle();
        activity.appEnabled = true;
        activity.propagateAppEnabled();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_history));
        // The list is looked up only after this idle, once the fragment's views exist.
        idle();
        list = activity.findViewById(R.id.recycler_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Reads a laid-out child, not an adapter position, so it relies on every row being on screen.
     */
    private String rowText(int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtData)).getText().toString();
    }

    /** A left swipe as the finger makes it, across most of the row. */
    private void swipeLeft(View row) {
        // Every event shares the down time t; each move comes 10 ms after the last.
        long t = SystemClock.uptimeMillis();
        // Starts 10 px in from the row's right edge at its vertical middle; ten 28 px moves and
        // the up at x - 280 end 290 px from that edge.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 28, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 280, y, 0));
        // 600 ms of looper time lets the work started by the swipe run before the row is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void listTapSwipeUndoDeleteAndDeleteAll() {
        // The third argument is the entry's time, which is also the key getByTime takes and the
        // sc_id a tap passes on.
        db.createOrUpdate(new ScanResultEntity("hello world", 64, 1000));
        db.createOrUpdate(new ScanResultEntity("https://example.org/page", 64, 2000));
        openHistory();
        assertEquals(View.GONE, activity.findViewById(R.id.txtEmptyListInfo).getVisibility());
        assertEquals(2, list.getChildCount());
        // newest first, with the kind's label and display text
        assertEquals("example.org/page", rowText(0));
        assertEquals("Web link", ((TextView) list.getChildAt(0).findViewById(R.id.txtType)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_link_18dp_white,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.imgType)).getDrawable()).getCreatedFromResId());
        assertEquals("hello world", rowText(1));

        // tap opens the result with its id; a changed entry comes back refreshed
        list.getChildAt(1).performClick();
        // The row is opened for a result, and the test answers that result below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanResultViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1000L, started.intent.getLongExtra("sc_id", 0));
        // The store is changed behind the list; only the is_entity_changed result makes the
        // fragment reload the row, so rowText then shows the new text.
        ScanResultEntity edited = db.getByTime(1000);
        edited.setData("hello again");
        db.createOrUpdate(edited);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("is_entity_changed", true).putExtra("sc_id", 1000L));
        idle();
        assertEquals("hello again", rowText(1));

        // swipe marks the row red with Undo; Undo restores it
        swipeLeft(list.getChildAt(1));
        View row = list.getChildAt(1);
        // 0xFFFF0000 is opaque red, the background of a row waiting to be removed.
        assertEquals(0xFFFF0000, ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(View.VISIBLE, row.findViewById(R.id.undo_button).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.scan_result_row).getVisibility());
        row.findViewById(R.id.undo_button).performClick();
        // 4 s is past the 3 s removal delay, so the checks show that Undo cancelled the removal
        // rather than postponing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, list.getChildCount());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.scan_result_row).getVisibility());
        assertNotNull(db.getByTime(1000));

        // swiped and left alone: after 3 s it leaves the list and the store
        swipeLeft(list.getChildAt(1));
        // At 2 s the entry is still stored; after 1.5 s more, 3.5 s in total, it is gone from both
        // store and list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNotNull(db.getByTime(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(db.getByTime(1000));
        assertEquals(1, list.getChildCount());
        assertEquals("example.org/page", rowText(0));

        // delete history: the menu item asks first, OK empties store and list
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_delete_history).isVisible());
        menu.performIdentifierAction(R.id.action_delete_history, 0);
        idle();
        // The latest dialog is the confirmation that the menu action opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An empty store gives null from getAll, not an empty list.
        assertNull(db.getAll());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtEmptyListInfo).getVisibility());
    }

    @Test
    public void searchFiltersByDataInfoOrNoteAndSampleDataIsStored() {
        // Times 1 to 4 keep the four entries distinct.
        ScanResultEntity withInfo = new ScanResultEntity("https://a.example", 64, 1);
        withInfo.setInfo1("Cooking Recipes");
        ScanResultEntity withNote = new ScanResultEntity("12345", 64, 2);
        withNote.setNote("my RECIPE note");
        db.createOrUpdate(withInfo);
        db.createOrUpdate(withNote);
        db.createOrUpdate(new ScanResultEntity("Recipe card", 64, 3));
        db.createOrUpdate(new ScanResultEntity("other", 64, 4));
        openHistory();
        assertEquals(4, list.getAdapter().getItemCount());

        MenuItem search = menu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // The mixed-case query matches info1 "Cooking Recipes", the note "my RECIPE note" and the
        // data "Recipe card", but not "other": 3 hits, so matching ignores case across data, info
        // and note.
        view.setQuery("rEcIpE", false);
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // An empty query brings back all four.
        view.setQuery("", false);
        idle();
        assertEquals(4, list.getAdapter().getItemCount());

        // the sample-data item stays hidden; its handler stores and shows 1000 entries
        MenuItem dev = menu().findItem(R.id.action_Dev_AddItemsToHistory);
        // The item is hidden, but calling onOptionsItemSelected directly still runs its handler.
        assertFalse(dev.isVisible());
        activity.onOptionsItemSelected(dev);
        idle();
        // 1000 sample entries plus the 4 seeded ones make 1004, both in the store and in the
        // adapter.
        assertEquals(1004, db.getAll().size());
        assertEquals(1004, list.getAdapter().getItemCount());
    }
}
