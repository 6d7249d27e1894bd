/*
 * RecyclerView adapter over stored ScanResultEntity records, built on PendingDeleteAdapter, whose
 * overridden hooks here supply ordering, identity, filtering, row creation and deletion. Items are
 * sorted newest first by time, count as the same item when their times match, and match a filter
 * through their data, info1 or note text. reloadItems reads every record from the application
 * database on the calling thread and hands the list to setItems. onItemDeleted removes a record
 * from the database. Rows are ScanResultViewHolder instances, which give the base class their
 * content view, undo button and background colour.
 */
package com.valvanix.scandroid.ui.results;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui_v4.widgets.PendingDeleteAdapter;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.ContactLabels;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.data.ScanResultEntity;
import com.valvanix.scandroid.pro.R;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that shows the stored {@link ScanResultEntity} items
 */
public class ScanResultAdapter
        extends PendingDeleteAdapter {

    /**
     * Also used by ListCallback for its timing logs.
     */
    static final String TAG = ScanResultAdapter.class.getSimpleName();

    private View.OnClickListener clickListener;

    public ScanResultAdapter(final Context context, final View.OnClickListener listener) {
        super(ScanResultEntity.class, context);
        // Nulls sort last, and non-null items sort by descending time. For example, compare(a with
        // time 100, b with time 200) returns Long.compare(200, 100) = 1, so the newer b comes
        // first.
        setComparator(new Comparator<ScanResultEntity>() {

            @Override
            public int compare(final ScanResultEntity a, final ScanResultEntity b) {
                if (a == null && b != null) {
                    return 1;
                } else if (a != null && b == null) {
                    return -1;
                } else if (a == null && b == null) {
                    return 0;
                } else {
                    return Long.compare(b.getTime(), a.getTime());
                }
            }
        });
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Only holders implementing UndoViewHolder get the listener; every holder created by
        // onCreateViewHolder does.
        if (holder instanceof UndoViewHolder) {
            holder.itemView.setOnClickListener(clickListener);
        }
    }

    public void deleteItem(ScanResultEntity item) {
        try {
            // A failed delete is logged as a warning without the exception itself, and the record
            // stays in the database.
            SDApplication.getInstance().getDatabase().delete(item);
        } catch (Exception e) {
            Logger.warn(TAG, "Error while deleting item: " + item);
        }
    }

    /**
     * Identity rests on timestamp alone, so two records with the same time count as the same item;
     * if either side is null, the base class decides.
     */
    protected boolean isSameItem(ScanResultEntity a, ScanResultEntity b) {
        if (a != null && b != null) {
            return a.getTime() == b.getTime();
        } else {
            return super.areItemsTheSame(a, b);
        }
    }

    protected boolean matchesFilter(ScanResultEntity item, String filter) {
        boolean matches = false;
        if (item != null) {
            // Only the item text is lowercased, so the filter must already be lowercase to match
            // case-insensitively. The checks short-circuit once one field matches, and an empty
            // filter matches any non-null data.
            if (item.getData() != null && item.getData().toLowerCase().contains(filter)) {
                matches = true;
            }
            if (!matches && ResourceUtils.hasText(item.getInfo1())) {
                matches = item.getInfo1().toLowerCase().contains(filter);
            }
            if (!matches && ResourceUtils.hasText(item.getNote())) {
                matches = item.getNote().toLowerCase().contains(filter);
            }
        }
        return matches;
    }

    @Override
    protected boolean areItemsTheSame(Object a, Object b) {
        // The casts throw ClassCastException if the base class ever passes something other than a
        // ScanResultEntity.
        return isSameItem((ScanResultEntity) a, (ScanResultEntity) b);
    }

    @Override
    protected boolean matchesFilter(Object item, String filter) {
        return matchesFilter((ScanResultEntity) item, filter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The view type is ignored, so every row uses the same layout and holder.
        return new ScanResultViewHolder(parent);
    }

    @Override
    public void onItemDeleted(Object item) {
        deleteItem((ScanResultEntity) item);
    }

    public void reloadItems() {
        try {
            Log.d(TAG, "updateList");

            long a = new Date().getTime();

            // The database read runs on the calling thread; any failure is logged at debug level,
            // and the current items are kept.
            List<ScanResultEntity> results = SDApplication
                    .getInstance().getDatabase().getAll();

            long b = new Date().getTime();

            this.setItems(results);

            long c = new Date().getTime();

            if (ContactLabels.DEBUG) {
                Log.d(TAG, "db get: " + (b - a) + "ms");
                Log.d(TAG, "replaceAll: " + (c - b) + "ms");
            }

        } catch (Exception ex) {
            Logger.debug(TAG, "Error: " + ex, ex);
        }
    }

    private static class ScanResultViewHolder
            extends RecyclerView.ViewHolder
            implements UndoViewHolder {

        private View rowView;
        private ImageView typeIcon;
        private TextView typeLabel;
        private TextView dataText;
        private Button undoButton;

        ScanResultViewHolder(final ViewGroup parent) {
            // The layout is inflated without attaching it to the parent, because the RecyclerView
            // attaches rows itself.
            super(LayoutInflater.from(
                    parent.getContext())
                    .inflate(R.layout.scan_result_list_item2, parent, false));

            // rowView is the content area that the base class treats separately from the undo
            // button.
            rowView = this.itemView.findViewById(R.id.scan_result_row);
            typeIcon = this.itemView.findViewById(R.id.imgType);
            typeLabel = this.itemView.findViewById(R.id.txtType);
            dataText = this.itemView.findViewById(R.id.txtData);
            undoButton = this.itemView.findViewById(R.id.undo_button);
        }

        @Override
        public Button getUndoButton() {
            return undoButton;
        }

        void bindResult(final ScanResultEntity item) {
            if (item != null) {
                typeIcon.setImageResource(item.getResultType().iconRes);
                typeLabel.setText(item.getResultType().stringRes);
                dataText.setText(item.getDisplayText());
            } else {
                typeIcon.setImageResource(0);
                typeLabel.setText(null);
                dataText.setText(null);
            }
        }

        @Override
        public View getContentView() {
            return rowView;
        }

        @Override
        public int getColorRes() {
            // Colour resource that the base class gets for this row through the UndoViewHolder
            // interface.
            return R.color.bg_material_dark;
        }

        @Override
        public void bind(Object item) {
            bindResult((ScanResultEntity) item);
        }
    }
}
