/*
 * Base activity that binds the shared toolbar views once a content view is set. It installs the
 * toolbar as the action bar without its own title. Tapping the title replaces the content area
 * with a fresh SessionState fragment. setBusy disables the title, shows or hides the loading bar
 * and hides every options menu item through invalidateOptionsMenu and onPrepareOptionsMenu.
 */
package com.MelbeRel.EnMesh;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.trendnet.meshapp.R;

import core.BaseActivity;

public class ToolbarActivity extends BaseActivity {
	
	private View shadowView;
	private ProgressBar loadingBar;
	private TextView titleView = null;
	protected Toolbar toolbar;
	protected boolean busy;
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Binding has to follow super.setContentView, because the views are looked up in the
        // layout just set.
        bindViews();
    }
	protected void setNavigationClick(View.OnClickListener clickListener)
    {
        bindViews();
    }
    private void bindViews()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
		shadowView = findViewById(R.id.view_shadow);
		loadingBar = (ProgressBar)findViewById(R.id.loading_pb);
		titleView = (TextView)findViewById(R.id.ivTitle);
		titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment wizardFragment = null;
			    try {
			    	wizardFragment = SessionState.class.newInstance();
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
			    FragmentManager fm = getSupportFragmentManager();
			    // With fragments on the back stack, all entries are popped, including the first,
			    // and the content is replaced without animation. Otherwise the replacement fades
			    // in.
			    if (fm.getBackStackEntryCount() != 0){
			    	FragmentTransaction ft = fm.beginTransaction();
			    	fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			    	ft.replace(R.id.flContent, wizardFragment).commit();
			    } else
			    	fm.beginTransaction()
			        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
			        .replace(R.id.flContent, wizardFragment).commit();
			}
		});
		// The loading bar starts visible and is hidden only by setBusy(false).
		loadingBar.setVisibility(View.VISIBLE);
		setupToolbar();
    }
	
	public void setContentLayout(int layout) {
		// Bypasses this class's setContentView, so no views are bound.
		super.setContentView(layout);
	}
	protected void setBusy(boolean b, boolean progress)
	{
		busy = b;
		if(busy)
		{
			titleView.setEnabled(false);
			// Busy without progress leaves the loading bar in whatever state it was.
			if(progress)
				loadingBar.setVisibility(View.VISIBLE);
		}
		else
		{
			titleView.setEnabled(true);
			loadingBar.setVisibility(View.GONE);
		}
		// Makes the system call onPrepareOptionsMenu again so item visibility follows busy.
		invalidateOptionsMenu();
	}
	protected void setTitleRes(int res)
	{
		titleView.setText(res);
		// The dimension resource is read in pixels, so it is applied with the pixel unit.
		// setTitleAndSize instead passes size in the default scaled-pixel unit.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wizard_title));
	}
	
	protected void setTitleAndSize(int res, int size)
	{
		if (titleView!=null) {
			titleView.setText(res);
			titleView.setTextSize(size);
		}
	}
	
	protected void setTitle(String title) {
		titleView.setText(title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.wizard_title));
	}
	protected void setupToolbar() {
		if(toolbar!=null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        for(int i = 0; i < menu.size() ; i++)
        {
            MenuItem menuItem = menu.getItem(i);
            // Every item is hidden while busy and shown again once busy is cleared.
            menuItem.setVisible(!busy);
        }
        return super.onPrepareOptionsMenu(menu);
    }
	
	protected Toolbar getToolbar() {
		return toolbar;
	}
	@Override
	public void finish(){
		super.finish();
	}
}
