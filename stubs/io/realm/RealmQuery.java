// Stand-in for Realm's RealmQuery (members under the obfuscated names the app calls): equalTo
// conditions over fields read by name, then findFirst or a sorted find over the store of the
// Realm it came from.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends p> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** equalTo */
    public RealmQuery<E> a(String fieldName, String value) {
        return equalTo(fieldName, value);
    }

    /** equalTo */
    public RealmQuery<E> a(String fieldName, int value) {
        return equalTo(fieldName, value);
    }

    /** equalTo */
    public RealmQuery<E> a(String fieldName, long value) {
        return equalTo(fieldName, value);
    }

    /** findFirst: the first match in creation order, or null. */
    public E a() {
        realm.checkOpen();
        synchronized (realm.store) {
            for (Object object : realm.store.list(clazz)) {
                if (matches(object)) {
                    return clazz.cast(object);
                }
            }
        }
        return null;
    }

    /** findAllSorted: the matches as they are now, sorted by the field. */
    public u<E> a(String fieldName, y sort) {
        return new u<>(findAllSorted(Realm.field(clazz, fieldName), sort));
    }

    /**
     * findAllSortedAsync: the results start empty and are filled on the main looper, after which
     * their change listeners are called. Nothing is delivered once the Realm is closed.
     */
    public u<E> b(String fieldName, final y sort) {
        realm.checkOpen();
        final Field field = Realm.field(clazz, fieldName);
        final u<E> results = new u<>(null);
        u.post(new Runnable() {
            @Override
            public void run() {
                if (!realm.isClosed()) {
                    results.load(findAllSorted(field, sort));
                }
            }
        });
        return results;
    }

    private RealmQuery<E> equalTo(String fieldName, Object value) {
        fields.add(Realm.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    private boolean matches(Object object) {
        for (int i = 0; i < fields.size(); i++) {
            if (!same(Realm.read(object, fields.get(i)), values.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** int and long values compare as numbers, everything else with equals. */
    private static boolean same(Object stored, Object wanted) {
        if (stored instanceof Number && wanted instanceof Number) {
            return ((Number) stored).longValue() == ((Number) wanted).longValue();
        }
        return Objects.equals(stored, wanted);
    }

    private List<E> findAllSorted(final Field field, y sort) {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (Object object : realm.store.list(clazz)) {
                if (matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        Comparator<E> ascending = new Comparator<E>() {
            @Override
            public int compare(E left, E right) {
                return compareValues(Realm.read(left, field), Realm.read(right, field));
            }
        };
        Collections.sort(found, sort == y.DESCENDING ? Collections.reverseOrder(ascending) : ascending);
        return found;
    }

    /** Nulls sort first. */
    @SuppressWarnings("unchecked")
    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return ((Comparable<Object>) left).compareTo(right);
    }
}
