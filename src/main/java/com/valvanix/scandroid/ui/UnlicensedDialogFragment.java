/*
 * Shows a modal license dialog with a Quit button and a positive button whose meaning depends on
 * retryMode. In retry mode the positive button sends code -1 to the ResultReceiver. Otherwise it
 * opens the store listing for the host activity's package. Quit sends code -2 and finishes the
 * activity. showDialog is the entry point and sets every field directly before showing the dialog.
 */
package com.valvanix.scandroid.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.scandroid.pro.R;

public class UnlicensedDialogFragment extends DialogFragment {
    /**
     * Set only by showDialog, not through fragment arguments. May be null, which is checked before
     * each send.
     */
    private ResultReceiver resultReceiver;
    private Activity activity;
    private boolean retryMode;

    public static UnlicensedDialogFragment showDialog(FragmentActivity fragmentActivity, boolean retryMode, ResultReceiver resultReceiver) {
        UnlicensedDialogFragment frag = new UnlicensedDialogFragment();
        frag.resultReceiver = resultReceiver;
        frag.activity = fragmentActivity;
        frag.retryMode = retryMode;
        // The class name serves as the fragment manager tag.
        frag.show(fragmentActivity.getSupportFragmentManager(), UnlicensedDialogFragment.class.getName());
        return frag;
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.unlicensed_dialog_title);
        // Retry mode swaps both the message and the positive button text.
        builder.setMessage(retryMode ? R.string.unlicensed_dialog_retry_body : R.string.unlicensed_dialog_body);

        int positiveText = retryMode ? R.string.retry_button : R.string.buy_button;
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (retryMode) {
                    if (resultReceiver != null) {
                        resultReceiver.send(-1, null);
                    }
                } else {
                    AppUtils.openStoreListing(activity, activity.getPackageName());
                }
            }
        });
        builder.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (resultReceiver != null) {
                    resultReceiver.send(-2, null);
                }
                activity.finish();
            }
        }).create();
        return builder.create();
    }
}
