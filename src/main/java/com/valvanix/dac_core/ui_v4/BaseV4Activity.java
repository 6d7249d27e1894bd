/*
 * Common base for the app's activities. It sets up the toolbar and navigation drawer, swaps
 * fragments into one container, shows message and warning dialogs, reports errors, logs under the
 * subclass tag and runs work on the main thread. It also drives runtime permission requests.
 * requestPermission stores a PermissionRequest per request code in a SparseArray and may show a
 * rationale dialog first. onRequestPermissionsResult looks the code up, turns the grant results
 * into one yes or no for the callback, and removes the entry. Subclasses call setupToolbar before
 * setDrawerLayout and set the fragment container id before showFragment.
 */
package com.valvanix.dac_core.ui_v4;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.valvanix.dac_core.AppResources;
import com.valvanix.dac_core.ActivityTracker;
import com.valvanix.dac_core.common.callback.BooleanCallback;
import com.valvanix.dac_core.common.callback.ContextStringProvider;
import com.valvanix.dac_core.common.callback.TagProvider;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.ui.PermissionAware;
import com.valvanix.dac_core.ui.dialog.DialogHandle;
import com.valvanix.dac_core.ui_v4.dialog.MessageDialog;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.PermissionUtils;
import com.valvanix.dac_core.util.EmptyCheck;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.dac_core.util.ToastUtils;

public abstract class BaseV4Activity extends AppCompatActivity implements
                                               ActivityCompat.OnRequestPermissionsResultCallback,
                                               TagProvider,
                                               PermissionAware {
    protected static final String TAG = BaseV4Activity.class.getSimpleName();

    /**
     * True from onPause until the next onResumeFragments.
     */
    protected boolean paused;
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    protected DrawerLayout drawerLayout;

    /**
     * View id that showFragment replaces into and getCurrentFragment reads. It must be positive
     * before showFragment is called.
     */
    protected int fragmentContainerId;

    /**
     * Bound to the looper of the thread that constructs the activity, normally the main thread, so
     * posted runnables run there.
     */
    private final Handler handler = new Handler();
    /**
     * Open permission requests keyed by request code. Each entry lives from requestPermission
     * until its result arrives.
     */
    private final SparseArray<PermissionRequest> pendingRequests = new SparseArray<>(4);

    /**
     * Hook called after showFragment commits a fragment; it does nothing by default.
     */
    protected void onFragmentShown(Fragment fragment) {

    }

    /**
     * Returns the view cast unchecked to the caller's type. When the id isn't found it returns
     * null after a warning. The listener is attached only when both the view and the listener are
     * non-null.
     */
    public <T extends View> T findAndBindView(int resId, View.OnClickListener clickListener) {
        View view = findViewById(resId);
        if (view == null) {
            Logger.warn(TAG, "Couldn't find view with id: " + resId);
        } else if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }
        return (T) view;
    }

    protected Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns whichever fragment currently occupies the container, or null without a fragment
        // manager.
        return fm != null ? fm.findFragmentById(this.fragmentContainerId) : null;
    }

    public void showToastRes(int messageResId) {
        ToastUtils.showShortToast(this, this.getString(messageResId));
    }

    public void showToast(String message) {
        ToastUtils.showLongToast(this, message);
    }

    protected void setFragmentContainerId(int fragmentContainerId) {
        this.fragmentContainerId = fragmentContainerId;
    }

    /**
     * The exception's own message is used as the report text.
     */
    public void handleError(Throwable ex) {
        reportError(ex, ex.getMessage());
    }

    public void reportError(Throwable ex, String errMsg) {
        // Reported under the subclass's tag through ToastUtils, which also gets the support
        // fragment manager.
        ToastUtils.reportError(getBaseContext(), getSupportFragmentManager(), getTag(), ex, errMsg);
    }

    public DialogHandle showWarning(String message) {
        return MessageDialog.showWarning(getSupportFragmentManager(), message);
    }

    public DialogHandle openDialog(String message, ResultReceiver callback) {
        return MessageDialog.showMessage(getSupportFragmentManager(), message, callback);
    }

    /**
     * Prefers the action bar set by setupToolbar and falls back to the activity title when there
     * is none.
     */
    public void setScreenTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * These three helpers log under getTag(), at debug, info and warn levels respectively.
     */
    public void logInfo(String msg) {
        Logger.debug(getTag(), msg);
    }

    public void logWarning(String warnMsg) {
        Logger.info(getTag(), warnMsg);
    }

    public void logError(String errMsg) {
        Logger.warn(getTag(), errMsg);
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes not registered by requestPermission go to the superclass, so other requesters
        // still get their results.
        if (pendingRequests.size() == 0 || pendingRequests.get(requestCode) == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        PermissionRequest permissionRequest = pendingRequests.get(requestCode);
        if (permissionRequest == null) {//this should never happen...
            Logger.info(this, "Couldn't find PermissionRequest for code: " + requestCode);
        } else {
            boolean accepted = false;
            // Empty results, which Android delivers when the request is interrupted, leave
            // accepted false, so the callback gets false.
            if (grantResults != null && grantResults.length > 0) {
                // With several permissions every result must be granted, and one denial makes the
                // answer false. A single permission uses only the first result.
                if (permissionRequest.hasMultiplePermissions()) {
                    accepted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            accepted = false;
                            break;
                        }
                    }
                } else {
                    accepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
            } else {
                Logger.warn(getTag(), "Empty 'grantResults' in onRequestPermissionsResult");
            }

            if (accepted) {
                pendingRequests.get(requestCode).callback.onResult(true);
            } else {
                pendingRequests.get(requestCode).callback.onResult(false);
                Logger.debug(this, "Access to permission(s): " + ResourceUtils.arrayToString(permissions) + " DENIED");
            }
        }

        //remove the fulfilled request...
        pendingRequests.remove(requestCode);
    }

    public boolean post(Runnable runnable) {
        return postDelayed(runnable, 0);
    }

    /**
     * A delay of 0 or less posts without delay. The Handler's return value is passed on, and it is
     * false when the runnable couldn't be queued.
     */
    public boolean postDelayed(Runnable runnable, int delay) {
        if (delay > 0) {
            synchronized (handler) {
                return handler.postDelayed(runnable, delay);
            }
        } else {
            synchronized (handler) {
                return handler.post(runnable);
            }
        }
    }

    protected void setupToolbar(int resId, boolean showHomeAsUp) {
        toolbar = findViewById(resId);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null && showHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once and true is returned. Otherwise it is
        // queued on the handler and runs later.
        if (AppUtils.isOnMainThread()) {
            runnable.run();
            return true;
        } else {
            return post(runnable);
        }
    }

    /**
     * Must follow setupToolbar so the toggle can use the toolbar field. The drawer id must exist,
     * since the result is used directly.
     */
    protected void setDrawerLayout(int resId) {
        drawerLayout = findViewById(resId);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                AppResources.string.navigation_drawer_open, AppResources.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void requestPermission(int requestCode, String permission, String rationale, BooleanCallback callback) {
        // If the permission is already granted, the callback gets true at once and nothing is
        // stored.
        if (!PermissionUtils.hasPermission(this, permission)) {
            PermissionRequest permissionRequest = new PermissionRequest(callback, new String[]{permission});

            // With a rationale, any earlier dialog for the same code is dismissed and the new
            // request replaces the old entry. The explanation opens, and the system prompt is
            // issued only when that dialog reports back, whatever its result code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                //show an explanation to the user

                if (pendingRequests.get(requestCode) != null && pendingRequests.get(requestCode).dialog != null) {
                    pendingRequests.get(requestCode).dialog.dismiss();
                }

                pendingRequests.put(requestCode, permissionRequest);

                //display explanation now...
                pendingRequests.get(requestCode).dialog = openDialog(
                        EmptyCheck.isEmpty(rationale) ? getString(AppResources.string.info_default_require_permissions_explanation) : rationale,
                        new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                ActivityCompat.requestPermissions(BaseV4Activity.this, new String[]{permission}, requestCode);
                            }
                        });

            } else {
                //No explanation needed, we can request the permission.
                pendingRequests.put(requestCode, permissionRequest);

                // The outcome arrives in onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {//permission granted
            callback.onResult(true);
        }
    }

    public DialogHandle showInfo(int messageResId) {
        return showInfo(getString(messageResId));
    }

    public DialogHandle showWarning(int messageResId) {
        return showWarning(getString(messageResId));
    }

    public DialogHandle showInfo(String message) {
        return MessageDialog.showInfo(getSupportFragmentManager(), message);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isPaused reports this flag; it is cleared again in onResumeFragments.
        paused = true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer. The activity handles back normally only
        // when no drawer is open.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    protected void showFragment(Fragment fragment, String tag) {
        if (fragment != null) {
            // Calling this before setFragmentContainerId throws.
            if (fragmentContainerId <= 0) {
                throw new IllegalStateException("FragmentContainerId wasn't set!");
            }
            FragmentManager fm = getSupportFragmentManager();

            Fragment f = null;
            // A fragment already registered under the tag is reused, and the passed instance is
            // then dropped.
            if (tag != null) {
                f = fm.findFragmentByTag(tag);
            }
            if (f == null) {
                f = fragment;
            }

            fm.beginTransaction().replace(fragmentContainerId, f, tag).commit();

            // A fragment that provides a string gets it set as the screen title; a null result
            // leaves the title unchanged.
            if (f instanceof ContextStringProvider) {
                String title = ((ContextStringProvider) f).provide(getApplicationContext());
                if (title != null) {
                    setScreenTitle(title);
                }
            }

            onFragmentShown(f);
        }
    }

    public void startAboutActivity(String flavorName, String InAppProductId) {
        startAboutActivity(flavorName, InAppProductId, false, true);
    }

    /**
     * Text extras are added only when non-empty, and the privacy flag only when false, since the
     * About screen treats a missing flag as true. lightTheme is always sent.
     */
    public void startAboutActivity(String flavorName, String proInAppProductId, boolean lightTheme, boolean showPrivacyPolicy) {
        Intent aboutActivityIntent = new Intent(this, AboutV4Activity.class);

        if (ResourceUtils.hasText(flavorName)) {
            aboutActivityIntent.putExtra("aboutv4activity_flavorname", flavorName);
        }

        if (ResourceUtils.hasText(proInAppProductId)) {
            aboutActivityIntent.putExtra("aboutv4activity_proversionid", proInAppProductId);
        }

        aboutActivityIntent.putExtra("aboutv4activity_lightTheme", lightTheme);
        if (!showPrivacyPolicy) {
            aboutActivityIntent.putExtra("aboutv4activity_show_privacy_policy", false);
        }

        startActivity(aboutActivityIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the application with ActivityTracker on every activity creation.
        ActivityTracker.INSTANCE.register(getApplication());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back, so it also closes an open drawer first.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
