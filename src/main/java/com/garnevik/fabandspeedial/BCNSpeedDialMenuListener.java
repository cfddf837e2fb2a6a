/*
 * No-op listener for the speed dial menu: each callback does nothing and returns a fixed value,
 * true except for item clicks. The speed dial ignores these return values.
 */
package com.garnevik.fabandspeedial;

import android.view.MenuItem;

import com.google.android.material.internal.NavigationMenu;

public class BCNSpeedDialMenuListener implements BCNSpeedDial.MenuListener {

    @Override
    public boolean onPrepareMenu(NavigationMenu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
    	return false;
    }

    @Override
    public void onMenuClosed() {
        // do nothing
    }

    @Override
    public boolean onFabSpeedDialOpenMenu() {
        return true;
    }

	@Override
	public boolean onFabSpeedDialCloseMenu() {
		return true;
	}
}
