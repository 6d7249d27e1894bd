/*
 * Realm model for one stored scan result, with time, data, type, info1 and note. Realm reads and
 * writes these objects through the realmGet$ and realmSet$ methods, and the DAO, converter and
 * migrator copy values in and out of them.
 */
package com.valvanix.scandroid.dao;

import io.realm.RealmModel;
import io.realm.ScanResultRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * The public getters and setters never touch the fields directly. They go through the realmGet$
 * and realmSet$ methods, so a subclass that overrides those sees every read and write.
 */
public class ScanResultRealm implements RealmModel, ScanResultRealmRealmProxyInterface {

    /**
     * Identifies the record: the DAO finds, updates and deletes records by this value. It is set
     * only when the object is created, because there is no public setter.
     */
    private long time;
    private String data;
    /**
     * Matched together with data when the DAO looks up a time by content.
     */
    private int type;
    private String info1;
    private String note;

    public ScanResultRealm() {
        // lets a Realm proxy subclass set up its object context
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getData() {
        return realmGet$data();
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public void setData(String data) {
        realmSet$data(data);
    }

    public int getType() {
        return realmGet$type();
    }

    @Override
    public void realmSet$type(int type) {
        this.type = type;
    }

    public void setInfo1(String info1) {
        realmSet$info1(info1);
    }

    public long getTime() {
        return realmGet$time();
    }

    public void setNote(String note) {
        realmSet$note(note);
    }

    public String getInfo1() {
        return realmGet$info1();
    }

    @Override
    public void realmSet$data(String data) {
        this.data = data;
    }

    public String getNote() {
        return realmGet$note();
    }

    @Override
    public void realmSet$info1(String info1) {
        this.info1 = info1;
    }

    @Override
    public long realmGet$time() {
        return time;
    }

    @Override
    public void realmSet$note(String note) {
        this.note = note;
    }

    @Override
    public String realmGet$data() {
        return data;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$info1() {
        return info1;
    }

    @Override
    public String realmGet$note() {
        return note;
    }

    /**
     * Reads through the accessors rather than the fields, so a proxy subclass prints the values it
     * actually holds.
     */
    @Override
    public String toString() {
        return "ScanResultRealm{" +
                "data='" + realmGet$data() + '\'' +
                ", type=" + realmGet$type() +
                ", time=" + realmGet$time() +
                ", info1='" + realmGet$info1() + '\'' +
                ", note='" + realmGet$note() + '\'' +
                '}';
    }
}
