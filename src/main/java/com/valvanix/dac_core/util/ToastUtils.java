/*
 * Shows user messages as toasts, and reports errors by logging them and then showing a dialog,
 * with a toast as fallback.
 */
package com.valvanix.dac_core.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui_v4.dialog.MessageDialog;

public class ToastUtils {

    /**
     * ex must be non-null. The shown text is msgId, a newline and the exception message, so
     * "Upload failed" with "timeout" becomes "Upload failed\ntimeout". A long toast is shown
     * instead if the dialog throws.
     */
    public static void reportError(Context context, FragmentManager fm, String TAG, Throwable ex, String msgId) {
        Logger.error(TAG, msgId, ex);
        msgId = msgId + "\n" + ex.getMessage();
        try {
            MessageDialog.showInfo(fm, msgId);
        }
        catch (Exception e) {
            showLongToast(context, msgId);
        }
    }

    public static void showLongToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
