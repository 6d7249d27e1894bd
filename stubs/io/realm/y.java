// Stand-in for Realm's Sort (obfuscated name "y", as the app calls it).
package io.realm;

public enum y {
    ASCENDING,
    DESCENDING
}
