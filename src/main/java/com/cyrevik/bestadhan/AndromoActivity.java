package com.cyrevik.bestadhan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's pages: builds the content view, makes the layout's toolbar the action bar,
 * shows Up only when a parent page can be reached and hands the page the toolbar colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if(isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar!=null) setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1: the page takes its accent from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * The base adds no items of its own, so addBaseItems changes nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home && isParentReachable()) {
			Intent up = NavUtils.getParentActivityIntent(this);
			if(up!=null) NavUtils.navigateUpTo(this, up);
			else finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Hook for ads loaded once the page is shown; the base loads none.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract void setContentView();
	protected abstract void onToolbarSwatchReady(int color, int attrResId);
	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isParentReachable();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isToolbarEnabled();
	public abstract String[] getParentClassNamesArray();

	/**
	 * A parent page is reachable when the manifest names one for the activity; the navigation
	 * style does not change that.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String navigationStyle) {
			return NavUtils.getParentActivityName(activity)!=null;
		}
	}
}
