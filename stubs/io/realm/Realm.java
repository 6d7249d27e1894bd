// Stand-in for Realm's Realm: a small in-memory object store. Every Realm of one configuration in the process shares one store, which
// holds per model class a list of plain objects; fields are read and written by name. A model
// class whose field "time" exists (ScanResultRealm) has that field as its primary key.
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    private static final String PRIMARY_KEY = "time";

    /** Stores by the path of their configuration's file. */
    private static final Map<String, Store> stores = new HashMap<>();
    private static File filesDir;
    private static RealmConfiguration defaultConfig;

    final Store store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    /** Records the files directory that configurations built afterwards point into. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        filesDir = context.getFilesDir();
    }

    static synchronized File filesDir() {
        if (filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) before creating a RealmConfiguration");
        }
        return filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfig = config;
    }

    /** A new instance on the default configuration's store, to be closed by its user. */
    public static synchronized Realm getDefaultInstance() {
        if (defaultConfig == null) {
            throw new IllegalStateException("No default RealmConfiguration was set");
        }
        Store store = stores.get(defaultConfig.path);
        if (store == null) {
            store = new Store();
            stores.put(defaultConfig.path, store);
        }
        return new Realm(store);
    }

    /** Transactions do not nest. */
    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        inTransaction = true;
        synchronized (store) {
            store.transactions++;
        }
    }

    public void commitTransaction() {
        checkOpen();
        endTransaction();
    }

    /** Ends the transaction only: writes made in it are not rolled back. */
    public void cancelTransaction() {
        checkOpen();
        endTransaction();
    }

    public boolean isInTransaction() {
        checkOpen();
        return inTransaction;
    }

    /** For classes without a primary key. */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkWrite();
        if (findField(clazz, PRIMARY_KEY) != null) {
            throw new IllegalArgumentException(clazz.getSimpleName()
                    + " has a primary key, use createObject(Class, Object)");
        }
        E object = newInstance(clazz);
        synchronized (store) {
            store.list(clazz).add(object);
        }
        return object;
    }

    /** For classes with a primary key; a key value already stored is refused. */
    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWrite();
        Field key = findField(clazz, PRIMARY_KEY);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        E object = newInstance(clazz);
        try {
            key.set(object, primaryKeyValue);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Object value = read(object, key);
        synchronized (store) {
            List<Object> objects = store.list(clazz);
            for (Object other : objects) {
                if (Objects.equals(read(other, key), value)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + value);
                }
            }
            objects.add(object);
        }
        return object;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Removes every object of the class. */
    public void delete(Class<? extends RealmModel> clazz) {
        checkWrite();
        synchronized (store) {
            store.list(clazz).clear();
        }
    }

    /** A transaction still open is cancelled first. Closing twice does nothing. */
    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            endTransaction();
        }
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkWrite() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private void endTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("The Realm is not in a write transaction");
        }
        inTransaction = false;
        synchronized (store) {
            store.transactions--;
        }
    }

    /** Behind RealmObject.deleteFromRealm. */
    static void deleteFromStore(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null object cannot be deleted");
        }
        List<Store> all;
        synchronized (Realm.class) {
            all = new ArrayList<>(stores.values());
        }
        for (Store store : all) {
            synchronized (store) {
                List<Object> objects = store.objects.get(object.getClass());
                if (objects == null) {
                    continue;
                }
                for (Iterator<Object> it = objects.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        if (store.transactions == 0) {
                            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
                        }
                        it.remove();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed");
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** The named field of the class or its superclasses, made accessible; null if there is none. */
    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        Field field = findField(clazz, name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name '" + name + "' in " + clazz.getSimpleName());
        }
        return field;
    }

    static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One Realm file's contents: per model class, its objects. Guarded by its own monitor. */
    static final class Store {
        final Map<Class<?>, List<Object>> objects = new HashMap<>();
        /** Write transactions open on Realms of this store. */
        int transactions;

        List<Object> list(Class<?> clazz) {
            List<Object> list = objects.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(clazz, list);
            }
            return list;
        }
    }
}
