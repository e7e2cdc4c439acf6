package com.nordeto.jayztopofsong;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

// The base of every screen: its layout, the action bar with its title, and the Up button when a
// parent screen can be reached.
public abstract class AndromoActivity extends Activity {
	// A screen's parent can be reached when one of the classes its parent list names is in the app.
	public static class ParentReachabilityChecker {
		/**
		 * The theme argument does not change the result; only the parent class list is checked.
		 */
		public boolean isReachable(AndromoActivity activity, String theme) {
			// The first listed class that loads makes the parent reachable, and later names are
			// not tried.
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// not in this app
				}
			}
			// An empty list, or one whose classes are all absent from the app, means no Up button.
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the action bar is read, so subclasses must not depend on the
		// bar inside setContentView.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null && isToolbarEnabled())
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Subclasses get the theme's primary colour once creation is done; the accent is -1
		// because none is known here.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	// Sets the screen's layout.
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	// The toolbar's colours are known: the screen colours its controls after them (-1: none).
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
	}

	public void onDelayedAdLoad() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * This is final, so subclasses keep state across configuration changes by overriding
	 * onRetainCustomNonConfigurationInstance instead.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
