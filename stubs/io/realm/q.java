// Stand-in for Realm's RealmObject (obfuscated name "q", as the app calls it): only its static
// deleteFromRealm.
package io.realm;

public abstract class q implements p {

    /**
     * deleteFromRealm: removes the object from the store that holds it. Needs a write transaction
     * open on that store; an object no store holds is refused.
     */
    public static <E extends p> void a(E object) {
        Realm.deleteFromStore(object);
    }
}
