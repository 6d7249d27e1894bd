/*
 * Attaches an ItemTouchHelper callback and an item decoration to a RecyclerView whose adapter must
 * be a PendingDeleteAdapter. A left swipe either marks the row for delayed deletion or removes it
 * at once, depending on the adapter's delete-enabled flag. While the row slides, the callback
 * paints a coloured strip with a white delete icon behind it. The decoration fills the gap left by
 * rows that animate after a removal with the same colour, except while the adapter reports it is
 * updating. Both create their drawables lazily on first draw.
 */
package com.valvanix.dac_core.ui_v4.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.valvanix.dac_core.AppResources;

/**
 * Adds swipe-to-delete to a RecyclerView.
 */
public class SwipeDeleteHelper {

    /**
     * getSwipeDirs and onSwiped cast the attached adapter to PendingDeleteAdapter, so the
     * RecyclerView must use one.
     */
    private static class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {

        private Context context;
        private final int iconRes;
        private final int marginRes;
        private final int backgroundColor;
        private Drawable background;
        private Drawable deleteIcon;
        private int iconMargin;
        private RecyclerView recyclerView;
        private boolean iconReady;

        /**
         * Passing 0 drag directions disables drag; only left swipes are recognised.
         */
        SwipeDeleteCallback(Context context, RecyclerView recyclerView,
                            int iconRes,
                            int marginRes,
                            int backgroundColor) {
            // swipe to the left only
            super(0, ItemTouchHelper.LEFT);
            this.context = context;
            this.iconRes = iconRes;
            this.marginRes = marginRes;
            this.recyclerView = recyclerView;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Built on first draw rather than in the constructor; SRC_ATOP with white keeps the icon's
         * shape but paints it white over the background.
         */
        private void initDrawables() {
            background = new ColorDrawable(backgroundColor);
            deleteIcon = ContextCompat.getDrawable(context, iconRes);
            deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int) context.getResources().getDimension(marginRes);
            iconReady = true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // With no drag directions, this is not reached for reordering and rows never move.
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            final int position = viewHolder.getAdapterPosition();
            final PendingDeleteAdapter adapter = (PendingDeleteAdapter) recyclerView.getAdapter();

            // With delayed delete on, a row already waiting for its commit gets direction 0 and
            // cannot be swiped again. With delayed delete off, isPendingDelete is not consulted
            // and the default left direction applies.
            if (!adapter.isDeleteEnabled()
                    || !adapter.isPendingDelete(position)) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            return 0;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            int position = viewHolder.getAdapterPosition();
            PendingDeleteAdapter adapter = (PendingDeleteAdapter) recyclerView.getAdapter();

            // The flag picks the undoable path, pending for 3 s, over immediate removal.
            if (adapter.isDeleteEnabled()) {
                adapter.markForDeletion(position);
            } else {
                adapter.removeAt(position);
            }
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            View itemView = viewHolder.itemView;

            // Skips holders that no longer have an adapter position, for example rows still
            // animating out after removal.
            if (viewHolder.getAdapterPosition() == -1) {
                return;
            }

            if (!iconReady) {
                initDrawables();
            }

            // dX is negative for a left swipe, so the strip spans from right + dX to right: a row
            // with right edge 1080 swiped by dX = -300 gets background from 780 to 1080.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(c);

            int itemHeight = itemView.getBottom() - itemView.getTop();
            int intrinsicWidth = deleteIcon.getIntrinsicWidth();
            int intrinsicHeight = deleteIcon.getIntrinsicHeight();

            // The icon is pinned iconMargin from the row's right edge and centred vertically: a
            // 96-px row with a 24-px icon gives top = rowTop + 36.
            int left = itemView.getRight() - iconMargin - intrinsicWidth;
            int right = itemView.getRight() - iconMargin;
            int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int bottom = top + intrinsicHeight;
            deleteIcon.setBounds(left, top, right, bottom);
            deleteIcon.draw(c);

            // Super applies dX as the row's translation. This runs in the decoration draw pass,
            // before the rows are drawn, so the row paints over the background and only the
            // uncovered strip stays visible.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    public static void attachSwipeToDelete(Context context, RecyclerView recyclerView) {
        attachSwipeToDeleteStyled(context, recyclerView,
                AppResources.drawable.ic_delete_24dp_white,
                AppResources.dimen.dac_default_list_swipe_action_margin, Color.RED);
    }

    public static void attachSwipeToDeleteStyled(final Context context, RecyclerView recyclerview,
                                                 int iconRes,
                                                 int marginRes,
                                                 int backgroundColor) {

        SwipeDeleteCallback callback = new SwipeDeleteCallback(context, recyclerview, iconRes,
                marginRes, backgroundColor);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerview);

        // Paints the same colour into gaps between rows that move after a removal, so the
        // swiped-away area does not flash the list background.
        addSwipeBackground(recyclerview, backgroundColor);
    }

    private static void addSwipeBackground(RecyclerView recyclerview, final int backgroundColor) {

        recyclerview.addItemDecoration(new RecyclerView.ItemDecoration() {
            private Drawable background;
            private boolean initialized = false;

            private void initBackground() {
                background = new ColorDrawable(backgroundColor);
                initialized = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                // Skipped while the adapter is in its updating window, so bulk setItems or
                // setFilter animations get no coloured background.
                if (!(parent.getAdapter() instanceof SortedFilterAdapter)
                        || !((SortedFilterAdapter) parent.getAdapter()).isUpdating()) {

                    if (!initialized) {
                        initBackground();
                    }

                    // Only while item animations run. The loop keeps the last child moved upward
                    // (negative translationY) as topView and the first child moved downward as
                    // bottomView; the gap between them is what gets filled.
                    if (parent.getItemAnimator().isRunning()) {
                        int childCount = parent.getLayoutManager().getChildCount();
                        View topView = null;
                        View bottomView = null;
                        for (int i = 0; i < childCount; ++i) {
                            View child = parent.getLayoutManager().getChildAt(i);
                            if (child.getTranslationY() < 0) {
                                topView = child;
                            } else if (child.getTranslationY() > 0 && bottomView == null) {
                                bottomView = child;
                            }
                        }

                        final int top;
                        final int bottom;
                        final int right = parent.getWidth();
                        final int left = 0;

                        // Example: topView bottom 300 with translationY -50 and bottomView top 500
                        // with translationY 100 give a fill from 250 to 600.
                        if (topView != null && bottomView != null) {
                            top = topView.getBottom() + (int) topView.getTranslationY();
                            bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                        } else if (topView != null) {
                            top = topView.getBottom() + (int) topView.getTranslationY();
                            bottom = topView.getBottom();
                        } else if (bottomView != null) {
                            top = bottomView.getTop();
                            bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                        } else {
                            // With no translated rows the bounds have zero height and nothing
                            // visible is drawn.
                            top = 0;
                            bottom = 0;
                        }

                        background.setBounds(left, top, right, bottom);
                        background.draw(c);
                    }

                    super.onDraw(c, parent, state);
                } else {
                    super.onDraw(c, parent, state);
                }
            }
        });
    }
}
