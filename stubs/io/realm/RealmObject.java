// Stand-in for Realm's RealmObject: only its static deleteFromRealm.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /**
     * Removes the object from the store that holds it. Needs a write transaction open on that
     * store; an object no store holds is refused.
     */
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        Realm.deleteFromStore(object);
    }
}
