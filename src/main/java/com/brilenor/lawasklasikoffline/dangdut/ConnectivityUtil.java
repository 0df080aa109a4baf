/*
 * Offers static network checks that need no Context once init has stored one; before init, every
 * check reports no connection.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, read without a Context once a component has called init.
 */
public final class ConnectivityUtil {

	private static Context context;

	private ConnectivityUtil() {
	}

	static void init(Context context) {
		// The application context is stored rather than the caller's, so an Activity is never held
		// past its life.
		ConnectivityUtil.context = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		if (context == null)
			return null;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing system service counts as having no network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isOnline() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo network = activeNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
