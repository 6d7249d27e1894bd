// Stand-in for Realm's RealmChangeListener (obfuscated name "l", as the app calls it).
package io.realm;

public interface l<T> {
    void a(T element);
}
