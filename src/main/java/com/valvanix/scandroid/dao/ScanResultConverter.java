/*
 * Copies Realm scan records into plain ScanResultEntity objects, either one at a time or for a
 * whole result set, keeping the result order.
 */
package com.valvanix.scandroid.dao;

import com.valvanix.scandroid.data.ScanResultEntity;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

class ScanResultConverter {

    /**
     * Returns null for null input; otherwise returns a new entity with all five fields copied.
     */
    static ScanResultEntity toScanResult(ScanResultRealm scanResultRealm) {
        if (scanResultRealm == null) return null;
        ScanResultEntity scanResultEntity = new ScanResultEntity();
        scanResultEntity.setData(scanResultRealm.getData());
        scanResultEntity.setType(scanResultRealm.getType());
        scanResultEntity.setTime(scanResultRealm.getTime());
        scanResultEntity.setInfo1(scanResultRealm.getInfo1());
        scanResultEntity.setNote(scanResultRealm.getNote());
        return scanResultEntity;
    }

    static List<ScanResultEntity> toScanResultList(RealmResults<ScanResultRealm> realmResults) {
        // Both null and empty input return null, not an empty list, and the DAO passes that null
        // on to its callers.
        if (realmResults == null || realmResults.isEmpty()) return null;
        List<ScanResultEntity> list = new ArrayList<>(realmResults.size());
        for (ScanResultRealm scanResultRealm : realmResults)
            list.add(ScanResultConverter.toScanResult(scanResultRealm));
        return list;
    }

}
