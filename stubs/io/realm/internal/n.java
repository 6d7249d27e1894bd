// Stand-in for Realm's RealmObjectProxy (obfuscated name "n", as the app calls it). The Realm
// stand-in stores the model classes themselves, so nothing implements it.
package io.realm.internal;

public interface n {
    void q_();
}
