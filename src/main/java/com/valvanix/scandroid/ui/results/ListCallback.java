/*
 * Receives an asynchronously loaded list of scan results and passes it to a ScanResultAdapter
 * through setItems. In debug builds it logs the time elapsed since startTime and how long setItems
 * took. Errors are dropped, which leaves the adapter's items unchanged.
 */
package com.valvanix.scandroid.ui.results;

import android.util.Log;

import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.scandroid.ContactLabels;
import com.valvanix.scandroid.data.ScanResultEntity;

import java.util.Date;
import java.util.List;

class ListCallback
        implements Callback<List<ScanResultEntity>> {

    /**
     * Milliseconds since the epoch, because it is subtracted from Date.getTime() values.
     */
    final long startTime;

    final ScanResultAdapter adapter;

    ListCallback(ScanResultAdapter adapter, long startTime) {
        this.adapter = adapter;
        this.startTime = startTime;
    }

    @Override
    public void onError(final Throwable e) {
        // Load errors are ignored
    }

    @Override
    public void onSuccess(final List<ScanResultEntity> item) {
        long b = new Date().getTime();

        adapter.setItems(item);

        long c = new Date().getTime();

        if (ContactLabels.DEBUG) {
            Log.d(ScanResultAdapter.TAG, "db get (A): " + (b - startTime) + "ms");
            Log.d(ScanResultAdapter.TAG, "replaceAll: " + (c - b) + "ms");
        }

    }
}
