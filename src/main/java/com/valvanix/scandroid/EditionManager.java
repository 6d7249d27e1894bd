/*
 * Lazily created singleton holding the EditionInfo provider; the constructor always installs
 * ProEdition, so getProvider reports PRO and premium access.
 */
package com.valvanix.scandroid;

public class EditionManager {

    private static EditionManager instance;

    private EditionInfo provider;

    private EditionManager() {
        // try to init provider
        provider = new ProEdition();
    }

    public static EditionManager getInstance() {
        if (instance == null) {
            instance = new EditionManager();
        }
        return instance;
    }

    public EditionInfo getProvider() {
        return provider;
    }
}
