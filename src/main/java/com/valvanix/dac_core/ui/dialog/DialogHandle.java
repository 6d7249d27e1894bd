/*
 * Minimal handle to a shown dialog: its fragment tag and a way to dismiss it.
 */
package com.valvanix.dac_core.ui.dialog;

public interface DialogHandle {

    String getDialogTag();

    void dismiss();
}
