// Stand-in for Realm's RealmResults: a read-only list of the objects a query found. Each change listener is called once, on the main looper, when the
// results are loaded (or right after it is added, if they already are); later changes to the
// store are not reported.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final List<RealmChangeListener<RealmResults<E>>> listeners = new ArrayList<>();
    private List<E> items;
    private boolean loaded;

    /** Loaded with the given items, or, for null, empty until load is called. */
    RealmResults(List<E> items) {
        this.items = items != null ? items : Collections.<E>emptyList();
        this.loaded = items != null;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs on the main looper. */
    void load(List<E> found) {
        List<RealmChangeListener<RealmResults<E>>> waiting;
        synchronized (this) {
            items = found;
            loaded = true;
            waiting = new ArrayList<>(listeners);
        }
        for (RealmChangeListener<RealmResults<E>> listener : waiting) {
            deliver(listener);
        }
    }

    @Override
    public synchronized E get(int index) {
        return items.get(index);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    /** Adding the same listener twice has no effect. */
    public void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        synchronized (this) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
            if (!loaded) {
                // load() calls it
                return;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                deliver(listener);
            }
        });
    }

    public synchronized void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.remove(listener);
    }

    /** Calls the listener unless it was removed in the meantime. */
    private void deliver(RealmChangeListener<RealmResults<E>> listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                return;
            }
        }
        listener.onChange(this);
    }
}
