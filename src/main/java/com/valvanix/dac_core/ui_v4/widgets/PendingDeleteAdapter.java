/*
 * Adds a two-step delete to the sorted adapter. markForDeletion puts an item in pendingItems,
 * redraws its row as a red undo row and posts a runnable that commits the delete after 3000 ms;
 * the undo button cancels that runnable and restores the row. commitDelete takes the item out of
 * the pending list and out of the adapter through removeItem, then calls the onItemDeleted hook,
 * which subclasses override. removeAt skips the pending step entirely. Row holders must implement
 * UndoViewHolder; any other holder is only logged and left unbound.
 */
package com.valvanix.dac_core.ui_v4.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter whose items can be marked for deletion and restored before the deletion is committed.
 */
public abstract class PendingDeleteAdapter<S> extends SortedFilterAdapter<S> {
    private static final String TAG = PendingDeleteAdapter.class.getSimpleName();

    /**
     * Maps each pending item to its delayed runnable so the undo click can cancel exactly that
     * post; lookups rely on the item's equals and hashCode.
     */
    private HashMap<S, Runnable> pendingRunnables = new HashMap<>();
    private List<S> pendingItems;
    /**
     * Created with the constructing thread's Looper, so the delayed commits run on that thread.
     */
    private Handler handler = new Handler();
    private boolean deleteEnabled;

    protected PendingDeleteAdapter(Class<S> clazz, Context context) {
        super(clazz, context);
        pendingItems = new ArrayList<>(4);
    }

    private void commitDelete(S item) {
        if (item != null) {
            if (pendingItems.contains(item)) {
                pendingItems.remove(item);
            }
            // removeItem also drops the item from the unfiltered list and reapplies any filter, so
            // the delete still holds after the filter changes.
            removeItem(item);

            onItemDeleted(item);
        } else {
            Log.w(TAG, "Empty item to delete");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof UndoViewHolder) {
            final UndoViewHolder undoHolder = (UndoViewHolder) holder;

            final S item = getItem(position);

            // A pending row hides its content and shows only the undo button on red. The click
            // listener captures the item, not the position, so it still finds the right entry
            // after sorting or other deletes have shifted rows.
            if (pendingItems.contains(item)) {
                holder.itemView.setBackgroundColor(Color.RED);
                undoHolder.getContentView().setVisibility(View.GONE);
                undoHolder.getUndoButton().setVisibility(View.VISIBLE);
                undoHolder.getUndoButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // user wants to undo the deletion, so action is to
                        // remove the item from our list of pending items.
                        Runnable pendingRemovalRunnable = pendingRunnables.get(item);
                        pendingRunnables.remove(item);
                        if (pendingRemovalRunnable != null) {
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }
                        // The row index is looked up again at click time, because the item may sit
                        // at a different position than when it was bound.
                        pendingItems.remove(item);

                        // redraw the row as a normal item
                        notifyItemChanged(sortedList.indexOf(item));
                    }
                });
            } else {
                // Normal rows reset background, visibility and the listener, because a recycled
                // holder may still carry another item's pending state.
                holder.itemView.setBackgroundColor(AppUtils.getColorCompat(context, undoHolder.getColorRes()));
                undoHolder.getContentView().setVisibility(View.VISIBLE);
                undoHolder.bind(item);
                undoHolder.getUndoButton().setVisibility(View.GONE);
                undoHolder.getUndoButton().setOnClickListener(null);
            }

        } else {

            Logger.warn(TAG, "RecyclerView.ViewHolder not instanceOf " + UndoViewHolder.class.getSimpleName());
        }
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        this.deleteEnabled = deleteEnabled;
    }

    public void onItemDeleted(@SuppressWarnings("UnusedParameters") S item) {
        //EMPTY
    }

    public boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public void markForDeletion(int position) {

        final S item = sortedList.get(position);

        // A second mark on an item that is already pending is ignored, so each item has at most
        // one commit runnable.
        if (!pendingItems.contains(item)) {
            pendingItems.add(item);
            // this will redraw row in pending case
            notifyItemChanged(position);

            // create a runnable
            // and post a delayed 3 sec on it
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    commitDelete(item);
                }
            };

            // Example: marked at time t, the item leaves the list at t + 3000 ms unless undo
            // removes this callback first.
            handler.postDelayed(pendingRemovalRunnable, 3000);

            // (so we can cancel it later)
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    void removeAt(int position) {

        // A negative position, such as RecyclerView.NO_POSITION (-1) from a holder no longer bound
        // to the adapter, is logged and nothing is removed.
        if (position >= 0) {
            S item = sortedList.get(position);
            commitDelete(item);
        } else {
            Log.w(TAG, "Illegal position to delete: " + position);
        }
    }

    /**
     * Used by the swipe helper to block a second swipe on a row that is already waiting for its
     * commit.
     */
    public boolean isPendingDelete(int position) {
        final S item = sortedList.get(position);

        return pendingItems.contains(item);
    }

    /**
     * View holders must implement this. getColorRes is handed to AppUtils.getColorCompat to
     * colour the normal row background.
     */
    public interface UndoViewHolder {
        View getContentView();

        Button getUndoButton();

        void bind(Object item);

        int getColorRes();
    }
}
