/*
 * Declares the record kept for each runtime permission request: the permissions asked for, the
 * callback that receives the outcome, and any rationale dialog shown for it.
 */
package com.valvanix.dac_core.ui;

import com.valvanix.dac_core.common.callback.BooleanCallback;
import com.valvanix.dac_core.ui.dialog.DialogHandle;

public interface PermissionAware {

    class PermissionRequest {

        public final String[] permissions;
        public final BooleanCallback callback;
        public DialogHandle dialog;

        public PermissionRequest(BooleanCallback callback, String[] neededPermissions) {
            this.callback = callback;
            this.permissions = neededPermissions;
        }

        public boolean hasMultiplePermissions() {
            return permissions.length > 1;
        }
    }
}
