// Stand-in for Realm's RealmModel: the marker of classes the Realm stand-in stores.
package io.realm;

public interface RealmModel {
}
