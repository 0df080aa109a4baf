package com.brilenor.lawasklasikoffline.dangdut;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio screens: sets the screen's content, its support Toolbar with the Up button
 * to the parent screen, and the colours the screen takes from the toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether the parent screen that a screen names can be opened. */
	public static class NavigationHelper {
		/** True when the first parent class name names an activity of this app. */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			Class<?> parent = parentClass(activity);
			return parent != null && Activity.class.isAssignableFrom(parent);
		}
	}

	private static Class<?> parentClass(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		try {
			return names != null && names.length > 0 ? Class.forName(names[0]) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Sets the screen's layout, which holds a Toolbar with the id toolbar. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called after the screen has started, to load the content ads. */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's background colour and the colour for the controls on it; -1 when
	 * not known, so the screen takes it from its toolbar theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		} else if (toolbar != null) {
			toolbar.setVisibility(Toolbar.GONE);
		}
	}

	/** Once the screen has built its views, hands it the toolbar's colour. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			TypedValue color = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
			onToolbarSwatchReady(color.data, -1);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Ends the options menu that a screen has inflated into menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> parent = parentClass(this);
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
