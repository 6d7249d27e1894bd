// Stand-in for Realm's RealmModel (obfuscated name "p", as the app calls it): the marker of
// classes the Realm stand-in stores.
package io.realm;

public interface p {
}
