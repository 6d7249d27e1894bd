/*
 * Declares the scan result storage operations: lookup by data and type or by time, listing
 * directly or through a callback, saving, and deleting.
 */
package com.valvanix.scandroid.dao;

import com.valvanix.dac_core.common.callback.Callback;
import com.valvanix.scandroid.data.ScanResultEntity;

import java.util.List;

public interface ScanResultDao {

    long findTime(String data, int type);

    ScanResultEntity getByTime(long time);

    void deleteAll();

    void getAllAsync(Callback<List<ScanResultEntity>> callback);

    boolean delete(ScanResultEntity scanResultEntity);

    List<ScanResultEntity> getAll();

    void createOrUpdate(ScanResultEntity scanResultEntity);
}
