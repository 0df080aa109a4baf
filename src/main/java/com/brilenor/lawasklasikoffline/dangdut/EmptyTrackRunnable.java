package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

/**
 * Ends Audio616061's track-info request that found nothing to show: removes the progress dialog
 * and says so.
 */
public class EmptyTrackRunnable implements Runnable {

	private final Audio616061 activity;

	public EmptyTrackRunnable(Audio616061 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
