/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio616648 activity;

    TrackInfoErrorRunnable(Audio616648 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
