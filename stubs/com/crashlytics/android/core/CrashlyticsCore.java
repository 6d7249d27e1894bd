// Stand-in for Crashlytics' core: log(priority, tag, message) keeps each entry in a list that
// getLoggedEntries() returns.
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    /** One logged entry, as given. */
    public static final class Entry {
        public final int priority;
        public final String tag;
        public final String message;

        Entry(int priority, String tag, String message) {
            this.priority = priority;
            this.tag = tag;
            this.message = message;
        }

        @Override
        public String toString() {
            return priority + "/" + tag + ": " + message;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public synchronized void log(int priority, String tag, String msg) {
        entries.add(new Entry(priority, tag, msg));
    }

    /** A copy of the entries logged so far, oldest first. */
    public synchronized List<Entry> getLoggedEntries() {
        return new ArrayList<>(entries);
    }
}
