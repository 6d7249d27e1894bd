/*
 * Base activity for screens with a navigation drawer. setupNavigation wires a NavigationView to
 * this activity, and each selection is forwarded to onNavigationItem with the item id before the
 * drawer closes.
 */
package com.valvanix.dac_core.navigation;

import android.support.design.widget.NavigationView;
import android.view.Gravity;
import android.view.MenuItem;

import com.valvanix.dac_core.ui_v4.BaseV4Activity;

public abstract class NavigationDrawerActivity extends BaseV4Activity implements NavigationView.OnNavigationItemSelectedListener {

    protected abstract void onNavigationItem(MenuItem item, int itemId);

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        onNavigationItem(item, item.getItemId());
        // Closes the drawer from the start edge only when the inherited drawerLayout is non-null;
        // returning true marks the item as selected.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        return true;
    }

    protected void setupNavigation(int navigationViewId, boolean selectDefault) {
        NavigationView navigationView = findViewById(navigationViewId);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            // Checks the first menu item and runs the selection handler as if it had been tapped,
            // so the menu needs at least one item.
            if(selectDefault) {
                MenuItem menuItem = navigationView.getMenu().getItem(0);
                menuItem.setChecked(true);
                onNavigationItemSelected(menuItem);
            }
        }
    }
}
