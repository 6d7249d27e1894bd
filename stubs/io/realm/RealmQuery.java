// Stand-in for Realm's RealmQuery: equalTo conditions over fields read by name, then findFirst or a sorted find over the store of the
// Realm it came from.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return addCondition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return addCondition(fieldName, value);
    }

    /** The first match in creation order, or null. */
    public E findFirst() {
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

    /** The matches as they are now, sorted by the field. */
    public RealmResults<E> findAllSorted(String fieldName, Sort sort) {
        return new RealmResults<>(sortedMatches(Realm.field(clazz, fieldName), sort));
    }

    /**
     * The results start empty and are filled on the main looper, after which
     * their change listeners are called. Nothing is delivered once the Realm is closed.
     */
    public RealmResults<E> findAllSortedAsync(String fieldName, final Sort sort) {
        realm.checkOpen();
        final Field field = Realm.field(clazz, fieldName);
        final RealmResults<E> results = new RealmResults<>(null);
        RealmResults.post(new Runnable() {
            @Override
            public void run() {
                if (!realm.isClosed()) {
                    results.load(sortedMatches(field, sort));
                }
            }
        });
        return results;
    }

    private RealmQuery<E> addCondition(String fieldName, Object value) {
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

    private List<E> sortedMatches(final Field field, Sort sort) {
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
        Collections.sort(found, sort == Sort.DESCENDING ? Collections.reverseOrder(ascending) : ascending);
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
