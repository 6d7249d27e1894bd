/*
 * Keeps the list and a separate placeholder view from being visible together. Whenever the adapter
 * is replaced, the placeholder is set, or the adapter reports a full change, an insert or a
 * removal, checkIfEmpty shows exactly one of them based on the item count. One private observer is
 * detached from the old adapter and attached to the new one in setAdapter.
 */
package com.valvanix.dac_core.ui_v4.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that shows an alternate view when its adapter is empty.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Only a full change, range inserts and range removals trigger a recheck, since these are the
     * notifications handled here that can move the item count to or from zero.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows either the empty view or this list, depending on the adapter's item count.
     */
    void checkIfEmpty() {

        // Does nothing until both an empty view and an adapter are present, so setEmptyView and
        // setAdapter may be called in either order; visibility is applied when the second one
        // arrives.
        if (emptyView != null && getAdapter() != null) {

            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;

            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter oldAdapter = getAdapter();

        // Unregistering from the old adapter first stops it from toggling this view after it has
        // been replaced.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
