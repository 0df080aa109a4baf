package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens load their content ads from. No ad network is rebuilt
 * here: it loads no ad and leaves the ad layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a content ad into the layout; leaves it empty. */
	public static void loadInto(Context context, LinearLayout adLayout) {
	}

	/** Would resume the ads after the screen comes back; does nothing. */
	public static void resume() {
	}
}
