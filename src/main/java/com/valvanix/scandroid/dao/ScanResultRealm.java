package com.valvanix.scandroid.dao;

import io.realm.internal.n;
import io.realm.p;
import io.realm.x;

/**
 * The public getters and setters never touch the fields directly. They go through the methods b,
 * d, e, f, g, h, i and j, so a subclass that overrides those sees every read and write.
 */
public class ScanResultRealm implements p, x {

    /**
     * time has no setter in this class; here it is only read.
     */
    private long time;
    private String data;
    private int type;
    private String info1;
    private String note;

    public ScanResultRealm() {
        // lets a Realm proxy subclass set up its object context
        if (this instanceof n) {
            ((n) this).q_();
        }
    }

    public String getData() {
        return g();
    }

    public void setType(int type) {
        b(type);
    }

    public void setData(String data) {
        d(data);
    }

    public int getType() {
        return h();
    }

    @Override
    public void b(int realmGet$type) {
        this.type = realmGet$type;
    }

    public void setInfo1(String info1) {
        e(info1);
    }

    public long getTime() {
        return f();
    }

    public void setNote(String note) {
        f(note);
    }

    public String getInfo1() {
        return i();
    }

    @Override
    public void d(String realmGet$data) {
        this.data = realmGet$data;
    }

    public String getNote() {
        return j();
    }

    @Override
    public void e(String realmGet$info1) {
        this.info1 = realmGet$info1;
    }

    /**
     * f() reads time, while f(String) writes note; the two overloads are unrelated.
     */
    @Override
    public long f() {
        return time;
    }

    @Override
    public void f(String realmGet$note) {
        this.note = realmGet$note;
    }

    @Override
    public String g() {
        return data;
    }

    @Override
    public int h() {
        return type;
    }

    @Override
    public String i() {
        return info1;
    }

    @Override
    public String j() {
        return note;
    }

    @Override
    public String toString() {
        return "ScanResultRealm{" +
                "data='" + g() + '\'' +
                ", type=" + h() +
                ", time=" + f() +
                ", info1='" + i() + '\'' +
                ", note='" + j() + '\'' +
                '}';
    }
}
