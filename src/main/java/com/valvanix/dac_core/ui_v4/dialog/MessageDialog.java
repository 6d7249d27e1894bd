package com.valvanix.dac_core.ui_v4.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.valvanix.dac_core.AppResources;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui.dialog.DialogHandle;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.HtmlUtils;
import com.valvanix.dac_core.util.ResourceUtils;

import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogHandle {

    private static final String TAG = MessageDialog.class.getSimpleName();

    /**
     * Dialog types
     */
    private static final class FLAG {
        /**
         * Buttons by type: TYPE_OK and TYPE_WARNING get only OK, TYPE_YES_NO gets Yes/No,
         * TYPE_OK_CANCEL and TYPE_INPUT get OK/Cancel, and TYPE_INPUT_NUMERIC and TYPE_SELECT get
         * only OK.
         * TYPE_WARNING also shows the alert icon on Honeycomb or later.
         */
        static final int TYPE_OK = 1;
        static final int TYPE_YES_NO = 2;
        static final int TYPE_OK_CANCEL = 3;
        static final int TYPE_WARNING = 4;
        static final int TYPE_INPUT = 5;
        static final int TYPE_INPUT_NUMERIC = 6;
        static final int TYPE_SELECT = 7;
    }

    /**
     * Argument key for the spinner values
     */
    private static final String bundle_key_spinner_map_value = "bundle_key_spinner_map_value";
    /**
     * Argument key for the multiline input flag
     */
    private static final String bundle_key_multiline = "bundle_key_multiline";
    /**
     * Argument key for the custom view resource
     */
    private static final String bundle_key_view_res_id = "bundle_key_view_res_id";
    /**
     * Argument key for the neutral button caption
     */
    private static final String bundle_key_neutral_btn_caption = "bundle_key_neutral_btn_caption";
    /**
     * Argument key for the dialog type
     */
    private static final String bundle_key_type = "bundle_key_type";
    /**
     * Argument key for the message
     */
    private static final String bundle_key_msg = "bundle_key_msg";
    /**
     * Argument key for the title
     */
    private static final String bundle_key_title = "bundle_key_title";
    /**
     * Argument key for the spinner IDs
     */
    private static final String bundle_key_spinner_map_id = "bundle_key_spinner_map_id";
    /**
     * Argument key for the result callback
     */
    private static final String bundle_key_callback = "bundle_key_callback";
    /**
     * Result key for the input value
     */
    private static final String bundle_ret_key_input_string = "bundle_ret_key_input_string";
    /**
     * Argument key for the dialog tag
     */
    private static final String bundle_key_tag = "bundle_key_tag";
    /**
     * Argument key for the default spinner ID
     */
    private static final String bundle_key_spinner_default_id = "bundle_key_spinner_default_id";
    /**
     * Callback to send results
     */
    private ResultReceiver callback;

    /**
     * Counter used to build unique dialog tags
     */
    private static long sTagCounter = 0;

    /**
     * Creates and shows a dialog of the given type.
     *
     * @param fm      fragment manager
     * @param dlgType dialog type, one of FLAG.TYPE_*
     * @param title   dialog title
     * @param msg     dialog message
     * @param cb      result callback
     * @return the new dialog
     */
    @SuppressWarnings("SameParameterValue")
    private static MessageDialog newInstance(FragmentManager fm, int dlgType, String title,
                                             String msg, ResultReceiver cb) {

        // The -1 means no custom view, because only view ids above -1 are inflated when the dialog
        // is built.
        return createDialog(fm, dlgType, title, msg, cb, -1, null,
                false, null, null);
    }

    /**
     * Creates and shows a dialog.
     * @param fm fragment manager
     * @param dlgType dialog type, one of FLAG.TYPE_*
     * @param title  dialog title
     * @param msg    dialog message
     * @param viewResId view to inflate
     * @param btnNeutralCaption Title for Neutral btn (if any)
     * @param multiLine Define if TextBox is single or multi line
     * @param spinnerValues define values to put into spinner
     * @param defaultId define de default ID (from @spinnerValues) on start
     * @param cb     result callback
     * @return the new dialog
     */
    private static MessageDialog createDialog(FragmentManager fm,
                                              int dlgType,
                                              String title,
                                              String msg,
                                              ResultReceiver cb,
                                              int viewResId,
                                              String btnNeutralCaption,
                                              boolean multiLine,
                                              Map<String, String> spinnerValues,
                                              String defaultId) {

        MessageDialog frag = new MessageDialog();

        Bundle args = new Bundle();
        args.putString(bundle_key_msg, msg);
        args.putString(bundle_key_title, title);
        args.putInt(bundle_key_type, dlgType);
        args.putInt(bundle_key_view_res_id, viewResId);
        args.putString(bundle_key_neutral_btn_caption, btnNeutralCaption);
        args.putBoolean(bundle_key_multiline, multiLine);
        args.putParcelable(bundle_key_callback, cb);

        // A null or empty map stores no arrays. ids[i] and values[i] come from the same entry, in
        // the map's iteration order, so a spinner index maps back to its id.
        if (spinnerValues != null && !spinnerValues.isEmpty()) {

            String[] ids = new String[spinnerValues.size()];
            String[] values = new String[spinnerValues.size()];

            int idx = 0;
            for (Iterator<String> keys = spinnerValues.keySet().iterator(); keys.hasNext(); idx++) {
                ids[idx] = keys.next();
                values[idx] = spinnerValues.get(ids[idx]);
            }

            args.putStringArray(bundle_key_spinner_map_id, ids);
            args.putStringArray(bundle_key_spinner_map_value, values);

        }

        // A default id without text is not stored, so no preselection happens.
        if (ResourceUtils.hasText(defaultId)) {
            args.putString(bundle_key_spinner_default_id, defaultId);
        }

        // The counter wraps to 0 after Long.MAX_VALUE - 1, so it never overflows. Because it is
        // static, the first dialog in a process gets the tag MessageDialog_1, the next
        // MessageDialog_2, and so on.
        if (sTagCounter == Long.MAX_VALUE - 1) {
            sTagCounter = 0;
        } else {
            sTagCounter++;
        }

        // The tag is also kept in the arguments, so getDialogTag returns the same string that is
        // passed with fm below.
        String uniqTag = TAG + "_" + sTagCounter;
        args.putString(bundle_key_tag, uniqTag);

        Logger.debug(TAG, "Creating dialog with tag: " + uniqTag);

        frag.setArguments(args);
        frag.show(fm, uniqTag);

        return frag;
    }

    public static MessageDialog showMessage(FragmentManager fm, String message, ResultReceiver cb) {
        return showTitled(fm, null, message, cb);
    }

    /**
     * Shows a dialog with an OK button.
     *
     * @param fm    fragment manager
     * @param title Set of title
     * @param msg   MSG will be show
     * @param cb    result callback
     * @return the new dialog
     */
    @SuppressWarnings("WeakerAccess")
    public static MessageDialog showTitled(FragmentManager fm, String title, String msg, ResultReceiver cb) {
        return showWithNeutral(fm, title, msg, cb, null);
    }

    // The neutral button is only added when the caption has text. Clicking it sends BUTTON_NEUTRAL
    // with no data.
    public static MessageDialog showWithNeutral(FragmentManager fm, String title, String msg, ResultReceiver cb, String btnNeutralCaption) {
        return createDialog(fm, FLAG.TYPE_OK, title, msg, cb, -1, btnNeutralCaption,
                false, null, null);
    }


    @SuppressWarnings("SameParameterValue")
    public static MessageDialog showInput(FragmentManager fm, String title, String msg,
                                          boolean multiLine, ResultReceiver cb) {
        return createDialog(fm, FLAG.TYPE_INPUT, title, msg, cb, -1, null,
                multiLine, null, null);
    }

    /**
     * Shows a message to the user without a callback.
     *
     * @param fm  fragment manager
     * @param msg MSG will be show
     * @return the new dialog
     */
    @SuppressWarnings("WeakerAccess")
    public static MessageDialog showInfo(FragmentManager fm, String msg) {
        // With a null callback, clicks and cancels send nothing.
        return showTitled(fm, null, msg, null);
    }

    /**
     * Shows a message with icon and without title.
     *
     */
    public static MessageDialog showUntitled(FragmentManager fm, String msg, ResultReceiver cb) {
        return showWithIcon(fm, null, msg, cb);
    }

    /**
     * Shows a message with icon.
     *
     */
    public static MessageDialog showWithIcon(FragmentManager fm, String title, String msg, ResultReceiver cb) {
        return newInstance(fm, FLAG.TYPE_WARNING, title, msg, cb);
    }

    public static MessageDialog showWarning(FragmentManager fm, String msg) {
        return showUntitled(fm, msg, null);
    }

    /**
     * Shows a Yes/No dialog without title.
     *
     * @param fm    fragment manager
     * @param msg   MSG will be show
     * @param cb    result callback
     * @return the new dialog
     */
    public static MessageDialog showYesNoUntitled(FragmentManager fm, String msg, ResultReceiver cb) {
        return showYesNo(fm, null, msg, cb);
    }

    public static MessageDialog showYesNo(FragmentManager fm, String title, String msg, ResultReceiver cb) {
        return newInstance(fm, FLAG.TYPE_YES_NO, title, msg, cb);
    }


    /**
     * Shows an OK/Cancel dialog without title.
     *
     * @param fm    fragment manager
     * @param msg   MSG will be show
     * @param cb    result callback
     * @return the new dialog
     */
    public static MessageDialog showOkCancelUntitled(FragmentManager fm, String msg, ResultReceiver cb) {
        return showOkCancel(fm, null, msg, cb);
    }

    public static MessageDialog showOkCancel(FragmentManager fm, String title, String msg, ResultReceiver cb) {
        return newInstance(fm, FLAG.TYPE_OK_CANCEL, title, msg, cb);
    }

    // This is the code reported on cancel. It starts as BUTTON_NEGATIVE and then holds the last
    // button pressed.
    private int lastResultCode;
    private int dialogType;

    private EditText inputView;
    private Spinner spinner;
    private String[] spinnerIds;

    /**
     * Shows the keyboard when an input dialog is shown
     */
    private DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            Log.d(TAG, "show " + dialog);
            if (dialog instanceof Dialog) {

                Dialog dlg = (Dialog) dialog;
                View txtv = dlg.findViewById(AppResources.id.txt_input);

                if (txtv != null && dlg.getContext() != null) {
                    ((InputMethodManager) dlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInputFromWindow(txtv.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    };

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    @SuppressLint("NewApi")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateDialog, savedInstanceState=" + savedInstanceState);

        // It is reset every time the dialog is built, so a cancel before any button press reports
        // BUTTON_NEGATIVE.
        lastResultCode = DialogInterface.BUTTON_NEGATIVE;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Set definitions
        Bundle args = getArguments();
        // Without args the dialog gets no title, message or buttons, and dialogType stays 0.
        if (args != null) {
            dialogType = args.getInt(bundle_key_type);
            String mess = args.getString(bundle_key_msg);
            String title = args.getString(bundle_key_title);

            if (ResourceUtils.hasText(title)) {
                builder.setTitle(title);
            }

            // TYPE_INPUT shows the message only as prefilled text. Every other type,
            // TYPE_INPUT_NUMERIC included, shows it as the dialog message.
            if (ResourceUtils.hasText(mess) && dialogType != FLAG.TYPE_INPUT) {
                builder.setMessage(HtmlUtils.fromHtml(mess));
            }

            String btnNeutral = args.getString(bundle_key_neutral_btn_caption);
            if (ResourceUtils.hasText(btnNeutral)) {
                builder.setNeutralButton(btnNeutral, this);
            }

            if (dialogType > 0) {
                // Yes for TYPE_YES_NO, OK for every other type.
                builder.setPositiveButton(dialogType == FLAG.TYPE_YES_NO ? AppResources.string.btn_yes : android.R.string.ok, this);
                if (dialogType == FLAG.TYPE_YES_NO
                        || dialogType == FLAG.TYPE_OK_CANCEL
                        || dialogType == FLAG.TYPE_INPUT) {

                    builder.setNegativeButton(dialogType == FLAG.TYPE_YES_NO ? AppResources.string.btn_no : android.R.string.cancel, this);
                }

                switch (dialogType) {

                    case FLAG.TYPE_WARNING:

                        if (AppUtils.isHoneycombOrLater()) {
                            builder.setIconAttribute(android.R.attr.alertDialogIcon);
                        }
                        break;

                    case FLAG.TYPE_INPUT:
                    case FLAG.TYPE_INPUT_NUMERIC:

                        View v = LayoutInflater.from(getContext())
                                .inflate(AppResources.layout.msgdialog_input, null);

                        inputView = v.findViewById(AppResources.id.txt_input);

                        if (dialogType == FLAG.TYPE_INPUT_NUMERIC) {
                            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {

                            if (args.getBoolean(bundle_key_multiline)) {
                                inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                // The field starts 5 lines tall and grows to at most 10.
                                inputView.setLines(5);
                                inputView.setMaxLines(10);
                            } else {
                                inputView.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }

                        if (ResourceUtils.hasText(mess)) {
                            inputView.setText(mess);
                            // The cursor is placed after the prefilled text.
                            inputView.setSelection(mess.length());
                        }
                        builder.setView(v);
                        break;

                    case FLAG.TYPE_SELECT:

                        spinnerIds = args.getStringArray(bundle_key_spinner_map_id);
                        String[] spinnerValues = args.getStringArray(bundle_key_spinner_map_value);

                        String defaultValue = args.getString(bundle_key_spinner_default_id);

                        v = LayoutInflater.from(getContext())
                                .inflate(AppResources.layout.msgdialog_input_multiple_choice, null);

                        spinner = v.findViewById(AppResources.id.spinner_input);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_item,
                                spinnerValues);

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(adapter);

                        // Selects the first id equal to the default. With no match, the selection
                        // is left unchanged.
                        if (ResourceUtils.hasText(defaultValue)) {
                            for (int i = 0; i < spinnerIds.length; i++) {
                                if (spinnerIds[i].equals(defaultValue)) {
                                    spinner.setSelection(i);
                                    break;
                                }
                            }
                        }

                        builder.setView(v);
                        break;
                }
            }

            int viewId = args.getInt(bundle_key_view_res_id);
            // Every factory passes -1, meaning no custom view. TYPE_INPUT refuses a custom view
            // because it already sets its own input view.
            if (viewId > -1) {

                if (dialogType == FLAG.TYPE_INPUT) {
                    throw new IllegalStateException("TYPE_INPUT with customView");
                } else {
                    builder.setView(viewId);
                }
            }

            callback = args.getParcelable(bundle_key_callback);
        } else {
            Logger.warn(TAG, "Args are empty!");
        }

        AlertDialog dialog = builder.create();

        // The keyboard is shown automatically only for TYPE_INPUT.
        if (dialogType == FLAG.TYPE_INPUT) {
            dialog.setOnShowListener(showListener);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG, "onDestroyView");
    }


    @Override
    public String getDialogTag() {
        return getArguments().getString(bundle_key_tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel is reported through the same path as a click, using lastResultCode.
        onClick(dialog, lastResultCode);
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // Stored before the callback check, so a later cancel repeats this code even when no
        // callback is set.
        lastResultCode = whichButton;

        if (callback != null) {

            switch (lastResultCode) {
                case Dialog.BUTTON_NEUTRAL:

                    callback.send(Dialog.BUTTON_NEUTRAL, null);
                    break;

                case Dialog.BUTTON_POSITIVE:

                    Bundle data = null;
                    // Input types return the field text and hide the keyboard.
                    if (dialogType == FLAG.TYPE_INPUT || dialogType == FLAG.TYPE_INPUT_NUMERIC) {

                        data = new Bundle();
                        data.putString(bundle_ret_key_input_string, inputView.getText().toString());

                        AppUtils.hideKeyboard(getContext(), inputView);

                    } else if (dialogType == FLAG.TYPE_SELECT) {

                        data = new Bundle();

                        int selectedidx = spinner.getSelectedItemPosition();
                        // Returns the id at the selected index, not the label shown.
                        data.putString(bundle_ret_key_input_string, (spinnerIds != null) ? spinnerIds[selectedidx] : null);
                    }

                    callback.send(Dialog.BUTTON_POSITIVE, data);
                    break;

                default:
                    // Other codes, such as BUTTON_NEGATIVE, are sent with null data.
                    callback.send(lastResultCode, null);
                    break;
            }
        }
    }
}
