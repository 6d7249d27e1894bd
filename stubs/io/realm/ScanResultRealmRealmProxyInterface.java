// Stand-in for the accessor interface Realm generates for ScanResultRealm: a realmGet$ and
// realmSet$ method per stored field.
package io.realm;

public interface ScanResultRealmRealmProxyInterface {
    void realmSet$type(int type);

    void realmSet$data(String data);

    void realmSet$info1(String info1);

    long realmGet$time();

    void realmSet$note(String note);

    String realmGet$data();

    int realmGet$type();

    String realmGet$info1();

    String realmGet$note();
}
