/*
 * Main screen that hosts the scanner and history fragments inside a navigation drawer and keeps
 * the toolbar actions matched to whichever fragment is shown. Drawer choices either swap fragments
 * through showFragment or start other activities. Each time a fragment is shown, and whenever the
 * options menu is prepared, updateMenuActions toggles the flash, delete-history and search items.
 * The menu is cached in onCreateOptionsMenu, so updates that run before it is inflated only log.
 * Search text typed in the toolbar is forwarded to the history fragment as a filter, and the
 * appEnabled flag reaches scanner fragments both as an argument and through propagateAppEnabled.
 */
package com.valvanix.scandroid.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.valvanix.dac_core.common.callback.ContextStringProvider;
import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.navigation.NavigationDrawerActivity;
import com.valvanix.dac_core.ui_v4.dialog.MessageDialog;
import com.valvanix.dac_core.util.AppUtils;
import com.valvanix.dac_core.util.FlashUtils;
import com.valvanix.scandroid.ContactLabels;
import com.valvanix.scandroid.Edition;
import com.valvanix.scandroid.EditionManager;
import com.valvanix.scandroid.SDApplication;
import com.valvanix.scandroid.camera.CameraManager;
import com.valvanix.scandroid.pro.R;

public abstract class BaseMainActivity  extends NavigationDrawerActivity implements SearchView.OnQueryTextListener {
    private static final String TAG = BaseMainActivity.class.getSimpleName();
    /**
     * Starts false; handed to each new ScanFragment under "bundle_app_enabled" and pushed to
     * attached ones by propagateAppEnabled.
     */
    protected boolean appEnabled= false;
    /**
     * Captured in onCreateOptionsMenu and null until then, which is why updateMenuActions checks
     * it before finding items.
     */
    private Menu menu;

    /**
     * Drawer dispatch: scanner and history replace the fragment in the container, settings, help
     * and about open activities, and rate opens the store page; an unmatched id does nothing.
     */
    @Override
    protected void onNavigationItem(MenuItem menuItem,int id) {

        if (id == R.id.nav_scanner) {
            ScanFragment fragmentScan= new ScanFragment();

            Bundle bundle=new Bundle();
            // A new ScanFragment only sees the flag value at creation time through its arguments,
            // so later changes must go through propagateAppEnabled.
            bundle.putBoolean("bundle_app_enabled",appEnabled);
            fragmentScan.setArguments(bundle);
            showFragment(fragmentScan,ScanFragment.TAG);
        } else if (id == R.id.nav_history) {
            showFragment(new HistoryFragment(),HistoryFragment.TAG);
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this,SettingsActivity.class));
        } else if (id == R.id.nav_about) {
            // The PRO edition passes null as the second argument to startAboutActivity; every
            // other edition passes the pro package name.
            boolean showAll=EditionManager.getInstance().getProvider().getEdition()==Edition.PRO;
            startAboutActivity("pro",showAll?null: "com.valvanix.scandroid.pro");
        } else if (id == R.id.nav_help) {
            startActivity(new Intent(this,HelpActivity.class));
        } else if(id==R.id.nav_rate){
            try {
                // rateApp returning false means no app could open the page and triggers a toast,
                // while a NameNotFoundException is reported as an error instead.
                if(!AppUtils.rateApp(BaseMainActivity.this))
                    showToastRes(R.string.warn_app_for_intent_not_found);

            }catch (PackageManager.NameNotFoundException ex){
                reportError(ex,"Unable to open application page");
            }
        }
    }

    /**
     * Shows and enables each toolbar action only where it applies: the flash toggle in the scanner
     * when isLightToggleAllowed holds, delete and search in the history. For example, with
     * HistoryFragment current, delete and search become visible while the flash item hides.
     */
    private void updateMenuActions(Fragment currentFragment){
        boolean isInScannerFragment =currentFragment!=null && currentFragment instanceof ScanFragment;
        boolean isInHistoryFragment =currentFragment!=null && currentFragment instanceof HistoryFragment;
        Logger.verbose(this,"updateMenuActions, :isInScannerFragment="+isInScannerFragment+", isInHistoryFragment="+isInHistoryFragment+", currentFragment="+currentFragment);

        if(menu!=null) {
            MenuItem menuLight = menu.findItem(R.id.action_lightOnOff);
            if(menuLight!=null) {
                boolean enabled=isInScannerFragment && isLightToggleAllowed();
                menuLight.setEnabled(enabled);
                menuLight.setVisible(enabled);
            }

            MenuItem menuDeleteHist = menu.findItem(R.id.action_delete_history);
            if(menuDeleteHist!=null){

                menuDeleteHist.setEnabled(isInHistoryFragment);
                menuDeleteHist.setVisible(isInHistoryFragment);
            }

            MenuItem menuSearch = menu.findItem(R.id.action_search);
            if(menuSearch!=null){
                menuSearch.setEnabled(isInHistoryFragment);
                menuSearch.setVisible(isInHistoryFragment);

                // Non-premium editions lose the search action view, so the item acts as a plain
                // action whose tap is handled in onOptionsItemSelected with the pro-only notice.
                if(EditionManager.getInstance().getProvider().isPremium()){


                    SearchView searchView = (SearchView) menuSearch.getActionView();
                    // The listener is attached only while the history is shown; applySearchQuery
                    // still rechecks the current fragment because it can change later.
                    if(searchView!=null && isInHistoryFragment){
                        searchView.setOnQueryTextListener(this);
                    }

                }else{
                    menuSearch.setActionView(null);
                }
            }

            // The item that adds sample rows is hidden and disabled in every case.
            MenuItem menuDev = menu.findItem(R.id.action_Dev_AddItemsToHistory);
            if (menuDev != null) {
                menuDev.setEnabled(false);
                menuDev.setVisible(false);
            }

        }else{
            Logger.verbose(this,"mMenu is empty!");

        }
    }

    /**
     * Passes the query to HistoryFragment.filterHistory; with any other fragment current, the
     * query is dropped.
     */
    private void applySearchQuery(String query){
        final Fragment currentFragment =getCurrentFragment();
        if(currentFragment!=null && currentFragment instanceof HistoryFragment) {
            HistoryFragment frag = (HistoryFragment) currentFragment;
            frag.filterHistory(query);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Logger.debug("FragmentHistoryList","onQueryTextSubmit:"+query);
        applySearchQuery(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Logger.debug("FragmentHistoryList","onQueryTextChange:"+newText);
        applySearchQuery(newText);
        return false;
    }

    /**
     * The flash toggle is offered only below Android Marshmallow and only on devices that report a
     * camera flash.
     */
    private boolean isLightToggleAllowed(){
        return !AppUtils.isMarshmallowOrLater() && FlashUtils.hasCameraFlash(getBaseContext());
    }

    private void refreshMenuActions(){
        updateMenuActions(getCurrentFragment());
    }

    /**
     * Call after changing appEnabled: fragment arguments cover only newly created scanners, so
     * attached ScanFragments are updated here directly.
     */
    protected void propagateAppEnabled(){
        for(Fragment fragment:getSupportFragmentManager().getFragments()) {
            if(fragment instanceof ScanFragment) {
                ((ScanFragment)fragment).setAppEnabled(appEnabled);
            }
        }
    }

    /**
     * Runs the base handling first, then relays the new configuration to each attached
     * HistoryFragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logInfo("onConfigurationChanged");
        for(Fragment fragment:getSupportFragmentManager().getFragments()) {
            if(fragment instanceof HistoryFragment) {
                ((HistoryFragment)fragment).onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    protected void onFragmentShown(Fragment currentFragment) {
        Logger.debug(TAG,"onAfterFragmentReplaced: "+currentFragment);
        super.onFragmentShown(currentFragment);
        updateMenuActions(currentFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView has to precede the setup calls because the toolbar, container, drawer and
        // navigation ids all refer to views in activity_main. setupNavigation's flag is true only
        // on a fresh start.
        super.onCreate(savedInstanceState);
        logWarning("-------- onCreate, DEBUG="+ ContactLabels.DEBUG+", savedInstanceState="+savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(R.id.toolbar,false);
        setFragmentContainerId(R.id.fragment_container);
        setDrawerLayout(R.id.drawer_layout);
        setupNavigation(R.id.nav_view,savedInstanceState==null);

        // On recreation the restored fragment is already current, so the title is taken from it
        // when it provides one, e.g. HistoryFragment yields the history string.
        if(savedInstanceState!=null){
            Fragment currentFragment=getCurrentFragment();
            if(currentFragment!=null && currentFragment instanceof ContextStringProvider){
                setScreenTitle(((ContextStringProvider)currentFragment).provide(this));
            }
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Keeps the inflated menu so updateMenuActions can look up items later; returning true lets
     * the menu be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug(TAG,"onCreateOptionsMenu, mMenu: "+menu);
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;

        return true;
    }



    /**
     * Handles this activity's own actions, then always defers to the base class, whose return
     * value becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item!=null) {
            switch (item.getItemId()) {
                case R.id.action_lightOnOff:
                    // The flash is toggled on the camera returned by CameraManager.openCamera,
                    // using the base context.
                    CameraManager.openCamera().toggleFlash(getBaseContext());
                    break;
                case R.id.action_delete_history:
                    // Deletion waits for confirmation; the ResultReceiver has a null Handler, so
                    // onReceiveResult runs on whichever thread delivers the result.
                    MessageDialog.showOkCancelUntitled(getSupportFragmentManager(), getString(R.string.ask_delete_history), new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // Any other result leaves the history untouched.
                            if(resultCode==RESULT_OK){
                                try {
                                    // Clears all stored history, then reloads the list if the
                                    // history is still on screen; any failure is only logged.
                                    SDApplication.getInstance().getDatabase().deleteAll();
                                    final Fragment currentFragment =getCurrentFragment();
                                    if(currentFragment!=null && currentFragment instanceof HistoryFragment) {
                                        HistoryFragment frag = (HistoryFragment) currentFragment;
                                        frag.reloadHistory();
                                    }
                                }catch (Exception ex){
                                    Logger.warn(TAG,"Error: "+ex);
                                }
                            }
                        }
                    });
                    break;
                case R.id.action_Dev_AddItemsToHistory:
                    final Fragment currentFragment =getCurrentFragment();
                    if(currentFragment!=null && currentFragment instanceof HistoryFragment) {
                        HistoryFragment frag = (HistoryFragment) currentFragment;
                        frag.addDevSampleData();
                    }
                    break;
                case R.id.action_search:
                    // Premium editions keep the SearchView, which handles the tap itself, so only
                    // non-premium taps need a response here.
                    if(!EditionManager.getInstance().getProvider().isPremium()) {
                        showInfo(R.string.functionality_available_in_pro_only);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes action visibility every time the menu is about to be displayed, which also
        // covers fragments shown while the menu field was still null.
        logInfo("onPrepareOptionsMenu: "+menu);
        refreshMenuActions();
        return super.onPrepareOptionsMenu(menu);
    }
}
