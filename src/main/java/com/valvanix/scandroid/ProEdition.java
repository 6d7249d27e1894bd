/*
 * EditionInfo that always reports the PRO edition and premium access.
 */
package com.valvanix.scandroid;

public class ProEdition implements EditionInfo {

    @Override
    public Edition getEdition() {
        return Edition.PRO;
    }

    @Override
    public boolean isPremium() {
        return true;
    }

}
