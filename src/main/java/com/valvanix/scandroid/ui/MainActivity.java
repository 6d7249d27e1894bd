/*
 * Gates the main screen on a license check. onCreate builds a LicenseChecker and starts a check,
 * showing an indeterminate progress spinner. The callback hands all UI work to uiHandler, which
 * posts onto the thread that created it in onCreate. Allow shows the toolbar and drawer and sets
 * appEnabled to true. Deny hides them and opens a retry dialog whose OK result starts a new check.
 * An application error hides them and opens a dialog that closes the activity.
 */
package com.valvanix.scandroid.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.l;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.scandroid.pro.R;

public class MainActivity extends BaseMainActivity {
    /**
     * Points at the most recently created activity. It is set in onCreate and cleared in onDestroy
     * when it still points at the destroyed activity.
     */
    public static MainActivity instance;
    /**
     * Created in onCreate, so the post helpers must not run before it exists.
     */
    private Handler uiHandler;
    private LicenseChecker licenseChecker;
    private View drawerView;

    /**
     * Stops the spinner before the dialog opens; only a RESULT_OK reply starts another check, and
     * any other reply leaves the screen hidden.
     */
    private void showRetryDialog(final boolean isLicensed) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                UnlicensedDialogFragment.showDialog(MainActivity.this, isLicensed, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode == RESULT_OK)
                            refreshMenuActions();
                    }
                });
            }
        });
    }

    /**
     * INVISIBLE keeps the views' layout space while hiding them; appEnabled is written on the UI
     * thread before propagateAppEnabled passes it on.
     */
    private void setContentVisibility(final boolean isLicensed) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (toolbar != null)
                    toolbar.setVisibility(isLicensed ? View.VISIBLE : View.INVISIBLE);
                if (drawerView != null)
                    drawerView.setVisibility(isLicensed ? View.VISIBLE : View.INVISIBLE);
                appEnabled = isLicensed;
                propagateAppEnabled();
            }
        });
    }

    /**
     * Stops the spinner and passes the message to logWarning; every callback path calls it, so the
     * spinner started by refreshMenuActions is always cleared.
     */
    private void applySearchQuery(final String query) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                logWarning(query);
            }
        });
    }

    /**
     * Turns on the spinner before the asynchronous check starts; it runs from onCreate and again
     * after an OK from the retry dialog.
     */
    private void refreshMenuActions() {
        setProgressBarIndeterminateVisibility(true);
        logWarning("Checking license...");
        licenseChecker.checkAccess(new LicenseCallback());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        uiHandler = new Handler();

        // The checker must exist before refreshMenuActions runs, because that method calls
        // checkAccess on it.
        licenseChecker = new LicenseChecker(this, new l(this, new AESObfuscator(salt, getPackageName(), AppUtils.getDeviceId(this))),
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApx53TDXsSePAGk8peBv1RmuQiKxKtwfpe8DYCRmFDrrjZiQulIVZ7yfIRksxcD1ecqxskPRJ7rLvPJaJVnyJ7RJjlMQ8a5sdPlC0944Zs5BYB8NA4amFL/NMmQp7PfLEjHQ6IDl9TpgzNj9c72KubW+lHpRK0IoqKpwMg25V8zWJEkb1LGzbJxjsAGvYa/lcobZCRLtBIkMOrycLkfLIfwZDVflpuekv/jJl8kfgxW4SXmNKQkYrWpy1HMu5BVk75N9VjDZg63v6uUl8UjldcsN4DABU1Yi7Otut0S4SEuqz4/372hXsrtT17gyWqHLZT6j5knusO9NW5pXz6oP33wIDAQAB"
        );
        // Found before the check starts, so the visibility update posted by the callback can reach
        // the drawer.
        drawerView = findViewById(R.id.drawer_layout);
        refreshMenuActions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the checker release its connection when the activity goes away.
        if (licenseChecker != null)
            licenseChecker.onDestroy();
        if (instance == this)
            instance = null;
    }

    /**
     * Each method first checks isFinishing, so no views are touched or dialogs opened once the
     * activity is closing.
     */
    private class LicenseCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            if (!isFinishing()) {
                applySearchQuery("App license is OK, access allowed.");
                setContentVisibility(true);
            }
        }

        @Override
        public void dontAllow(int reason) {
            if (!isFinishing()) {
                applySearchQuery("App license is NOT OK, access is disabled!");
                setContentVisibility(false);
                // 291 is the retry response of the licensing policy
                showRetryDialog(reason == 291);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            if (!isFinishing()) {
                setContentVisibility(false);
                // For errorCode 3 the result reads "Application Error during licence check:
                // 3(NOT_MARKET_MANAGED)", with no space before the parenthesis.
                String message = "Application Error during licence check: " + errorCode + "(";
                switch (errorCode) {
                    case 1:
                        message += "INVALID_PACKAGE_NAME";
                        break;
                    case 2:
                        message += "NON_MATCHING_UID";
                        break;
                    case 3:
                        message += "NOT_MARKET_MANAGED";
                        break;
                    case 4:
                        message += "CHECK_IN_PROGRESS";
                        break;
                    case 5:
                        message += "INVALID_PUBLIC_KEY";
                        break;
                    case 6:
                        message += "MISSING_PERMISSION";
                        break;
                    default:
                        message += "Unknown error";
                        break;
                }
                message += ")";

                final String outMessage = message;
                applySearchQuery(outMessage);

                // Any result from this dialog finishes the activity, whatever code it carries.
                openDialog(outMessage, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        finish();
                    }
                });
            }
        }
    }

    // Generate 20 random bytes, and put them here.
    private static final byte[] salt = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
}
