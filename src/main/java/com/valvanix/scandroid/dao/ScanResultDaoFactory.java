/*
 * Hands out scan result DAOs; each create call returns a new Realm-backed instance.
 */
package com.valvanix.scandroid.dao;

public class ScanResultDaoFactory {

    public static ScanResultDao create() {
        return createRealmDao();
    }

    public static ScanResultDao createRealmDao() {
        return new RealmScanResultDao();
    }
}
