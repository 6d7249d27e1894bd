// Stand-in for Realm's RealmConfiguration and its Builder. A configuration names a Realm file, "default.realm" in the files directory of the
// context given to Realm.init; every Realm of that file shares one in-memory store.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    public static class Builder {

        private final File directory;

        /** Throws IllegalStateException when Realm.init has not run. */
        public Builder() {
            directory = Realm.filesDir();
        }

        /**
         * The store lives in memory, so there is never an older schema on disk to migrate or
         * delete.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm").getPath());
        }
    }
}
