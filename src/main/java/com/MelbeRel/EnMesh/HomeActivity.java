/*
 * Hosts the drawer screen. The drawer's selection listener swaps pages into flContent. A click on
 * ivTitle shows the home page, both on a fresh start and on resume when needRefresh is set.
 * navigationView, drawerLayout, setBusy and setTitleRes come from DrawerActivity; the title and
 * progress methods here only forward to them.
 */
package com.MelbeRel.EnMesh;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

import com.trendnet.meshapp.R;

/**
 * The home screen: a drawer around flContent, which starts with SessionState and shows the pages
 * picked in the drawer.
 */
public class HomeActivity extends DrawerActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set elsewhere to make the next onResume show the home page again; cleared before use so it
     * fires once.
     */
    public static boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        navigationView.setNavigationItemSelectedListener(this);
        setBusy(false, false);
        // On recreation the fragment manager restores the shown page, so the click runs only on a
        // fresh start.
        if (savedInstanceState == null) {
            // The same page a title tap shows.
            findViewById(R.id.ivTitle).performClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needRefresh) {
            needRefresh = false;
            findViewById(R.id.ivTitle).performClick();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment page = null;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                page = SettingsFragment.newInstance();
                break;
            case R.id.menu_user:
                page = ParentalControlRuleListFragment.newInstance();
                break;
            default:
                break;
        }
        if (page != null) {
            // Replaced without a back stack entry, so back does not return to the previous page.
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, page).commit();
        }
        // Closes on every tap, known item or not.
        drawerLayout.closeDrawer(GravityCompat.START);
        // False for unknown ids, so that item is not shown as selected.
        return page != null;
    }

    public void setToolbarTitle(int res) {
        setTitleRes(res);
    }

    public void setTitleText(int res) {
        setTitleRes(res);
    }

    /**
     * showProgress and showLoading both pass true as the second setBusy argument;
     * showRefreshProgress lets the caller choose it.
     */
    public void showProgress(boolean show) {
        setBusy(show, true);
    }

    public void showLoading(boolean show) {
        setBusy(show, true);
    }

    public void showRefreshProgress(boolean show, boolean progress) {
        setBusy(show, progress);
    }
}
