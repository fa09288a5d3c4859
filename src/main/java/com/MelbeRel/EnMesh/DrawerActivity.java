/*
 * Places each subclass's layout inside a navigation drawer layout and sets up the drawer menu. The
 * menu shows the version label, retitles the user item and shows diagnosis only under parental
 * control, and hides the iBeacon item. The toolbar's navigation icon opens the drawer, Back closes
 * an open drawer before leaving, and the busy state locks the drawer closed.
 */
package com.MelbeRel.EnMesh;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.trendnet.meshapp.R;

import core.AppConfig;
import core.AppSettings;

public class DrawerActivity extends ToolbarActivity implements View.OnClickListener{

	protected DrawerLayout drawerLayout;
	protected NavigationView navigationView;
	@Override
	public void setContentView(int layoutResID) {
		// Sets the drawer shell through the plain base setContentView, so the toolbar views are
		// bound only after the page layout is inflated into flContentRoot. setNavigationClick is
		// what binds them here.
		super.setContentLayout(R.layout.navigation_drawer);
		ViewGroup content = (ViewGroup) findViewById(R.id.flContentRoot);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(layoutResID, content, true);
		
		setNavigationClick(this);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		navigationView =  (NavigationView) findViewById(R.id.vNavigation);
    	if(navigationView!=null) {
            // A null tint keeps each menu icon's own colours.
            navigationView.setItemIconTintList(null); 
    		Menu menu = navigationView.getMenu();
    		MenuItem menu_status = menu.findItem(R.id.menu_status);
    		
    		MenuItem menu_status2 = menu.findItem(R.id.menu_status2);
    		String version = "v1.1.2001160";
			if (AppConfig.debug) {
				// Debug builds get a trailing b, for example v1.1.2001160b.
				version += 'b';
			}
    		AppConfig.refresh();
    		menu_status.setTitle(getResources().getString(R.string.home_menu_version)+":");
    		menu_status2.setTitle(version);
    		menu_status.setEnabled(false);
    		menu_status2.setEnabled(false);
            
    		MenuItem menu_user = menu.findItem(R.id.menu_user);
    		MenuItem menu_ibeacon = menu.findItem(R.id.menu_ibeacon);
    		MenuItem menu_diagnosis = menu.findItem(R.id.menu_diagnosis);
			// With parental control on, the user item is retitled and diagnosis stays visible.
			// With it off, diagnosis is hidden.
			if(AppSettings.parentalControlEnabled)
				menu_user.setTitle(getResources().getString(R.string.parental_control_main_title));
			else
        		menu_diagnosis.setVisible(false);
			menu_ibeacon.setVisible(false);
        }
	}
	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		if(getToolbar()!=null) {
			getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// setupToolbar runs just before drawerLayout is looked up, but the click comes
					// later, when the field is set.
					drawerLayout.openDrawer(GravityCompat.START);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		if(drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}
	@Override
	protected void setBusy(boolean b, boolean progress) {
		// Keeps the drawer shut while an operation is running, and reopens access when it ends.
		if(b)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		else
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		super.setBusy(b, progress);
	}
	protected void setDrawerLocked(boolean b) {
		if(b)
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		else
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		// Locking also marks the screen busy with the loading bar shown; unlocking hides the bar.
		super.setBusy(b, true);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
