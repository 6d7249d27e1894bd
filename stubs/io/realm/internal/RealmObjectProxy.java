// Stand-in for Realm's RealmObjectProxy. The Realm stand-in stores the model classes themselves,
// so nothing implements it.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
