/*
 * Holds two lists: items, the full unfiltered data, and sortedList, the rows actually shown, whose
 * callback turns every insert, remove, move and change into a RecyclerView notification. setItems
 * replaces the full data; setFilter narrows the shown rows from items or restores all of them.
 * addItems, removeItem and updateItem change both lists, and the first two reapply an active
 * filter. Ordering uses the comparator if one is set, otherwise each item's toString. Every
 * applyItems call also raises a short-lived updating flag that other code can poll through
 * isUpdating.
 */
package com.valvanix.dac_core.ui_v4.widgets;

import android.content.Context;
import android.os.Handler;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.valvanix.dac_core.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter backed by a sorted list whose items can be filtered by text.
 */
public abstract class SortedFilterAdapter<S> extends RecyclerView.Adapter {
    private static final String TAG = SortedFilterAdapter.class.getSimpleName();

    private final Handler handler = new Handler();
    /**
     * True for 500 ms after each applyItems; the timer is restarted on every call, so rapid
     * successive updates keep it true until 500 ms after the last one.
     */
    private boolean updating = false;
    private final Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            updating = false;
        }
    };


    protected SortedList<S> sortedList;
    private List<S> items;
    protected Context context;
    private String filterText;
    private Comparator<S> comparator;


    /**
     * Field initializers run before the constructor body, so the callback declared further down is
     * already set when the SortedList is built here.
     */
    protected SortedFilterAdapter(Class<S> clazz, Context context) {
        this.context = context;
        sortedList = new SortedList<>(clazz, callback);
        items = new ArrayList<>();
    }

    private List<S> filterItems(List<S> data, String filter) {
        List<S> filteredItems = new ArrayList<>();

        for (S item : data) {
            if (matchesFilter(item, filter)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    /**
     * Rows missing from newItems are removed, then newItems are added, all inside one batch so the
     * notifications are merged. SortedList uses areItemsTheSame to treat an added item that is
     * already present as an update rather than a duplicate.
     */
    private void applyItems(List<S> newItems, boolean allItems) {

        sortedList.beginBatchedUpdates();

        if (newItems == null) {

            sortedList.clear();

        } else {

            // Walks from the end so that removing index i does not shift the indices still to be
            // visited; newItems.contains compares with equals.
            for (int i = sortedList.size() - 1; i >= 0; i--) {
                S post = sortedList.get(i);
                if (!newItems.contains(post)) {
                    sortedList.remove(post);
                }
            }
        }

        if (newItems != null) {
            sortedList.addAll(newItems);
        }

        // marks the list as updating for a short while
        updating = true;
        handler.removeCallbacks(resetRunnable);
        handler.postDelayed(resetRunnable, 500);

        sortedList.endBatchedUpdates();

        // Only setItems passes true: the full list is replaced and an active filter is applied to
        // it. Example: new items [a, b, c] with filter "b" are first all shown, then refiltered
        // down to [b].
        if (allItems) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }

            refilterIfNeeded();
        }
    }

    private SortedList.Callback<S> callback = new SortedList.Callback<S>() {

        @Override
        public int compare(S o1, S o2) {
            // Without a comparator, rows sort by toString, so "apple" comes before "banana".
            // setComparator only stores the comparator; that call does not reorder rows already in
            // sortedList.
            return comparator != null ? comparator.compare(o1, o2) :
                    o1.toString().compareTo(o2.toString());
        }

        @Override
        public void onInserted(int position, int count) {
            SortedFilterAdapter.this.notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            SortedFilterAdapter.this.notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            SortedFilterAdapter.this.notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count) {
            SortedFilterAdapter.this.notifyItemRangeChanged(position, count);
        }

        @Override
        public boolean areContentsTheSame(S oldItem, S newItem) {
            // Items that are equal are treated as unchanged content, so SortedList sends no change
            // notification for them.
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areItemsTheSame(S item1, S item2) {
            return SortedFilterAdapter.this.areItemsTheSame(item1, item2);
        }
    };

    private void refilterIfNeeded() {
        if (hasFilter()) {
            filterData();
        }
    }

    private void filterData() {
        Log.d(TAG, "doFilterData");

        applyItems(filterItems(items, filterText), false);
    }

    private boolean hasFilter() {
        return ResourceUtils.hasText(filterText);
    }

    @Override
    public int getItemCount() {
        return sortedList == null ? 0 : sortedList.size();
    }

    public void removeItem(S item) {
        sortedList.remove(item);
        items.remove(item);
        refilterIfNeeded();
    }

    public void setFilter(String filterText) {
        // The filter is lowercased once here and matchesFilter lowercases each item's toString,
        // giving a case-insensitive substring match: filter "Ab" matches "cab". A null or empty
        // filter is stored as null and shows all items again.
        this.filterText = ResourceUtils.hasText(filterText) ? filterText.toLowerCase() : null;
        if (hasFilter()) {
            filterData();
        } else {
            applyItems(items, false);
        }
    }

    public void setComparator(Comparator<S> comparator) {
        this.comparator = comparator;
    }

    public void addItems(List<S> data) {
        sortedList.addAll(data);
        items.addAll(data);
        refilterIfNeeded();
    }

    protected boolean areItemsTheSame(S oldItem, S newItem) {
        return oldItem == newItem;
    }

    /**
     * Override point for custom matching; text arrives already lowercased from setFilter.
     */
    protected boolean matchesFilter(S item, String text) {
        return item != null && item.toString().toLowerCase().contains(text);
    }

    public void updateItem(S item) {
        // indexOf locates the row through the comparator and areItemsTheSame; the matching entry
        // in items is replaced at the same index so its order is kept.
        int index = sortedList.indexOf(item);
        if (index != -1) {
            sortedList.updateItemAt(index, item);

            for (int i = 0; i < items.size(); i++) {
                if (areItemsTheSame(items.get(i), item)) {
                    items.remove(i);
                    items.add(i, item);
                    break;
                }
            }
        } else {
            Log.i(TAG, "Item: " + item + " not found in list.");
        }
    }

    public void setItems(List<S> newItems) {
        applyItems(newItems, true);
    }

    public boolean isUpdating() {
        return updating;
    }

    public S getItem(int position) {
        // Out-of-range positions return null rather than throwing.
        return (sortedList != null && position >= 0 && position < sortedList.size())
                ? sortedList.get(position) : null;
    }
}
