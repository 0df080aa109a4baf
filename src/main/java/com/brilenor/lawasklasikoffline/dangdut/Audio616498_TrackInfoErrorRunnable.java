/*
 * Closes the track-info progress dialog and shows a long toast saying the track information could
 * not be fetched.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616498_TrackInfoErrorRunnable implements Runnable {
    final Audio616498 owner;

    Audio616498_TrackInfoErrorRunnable(Audio616498 activity) {
        owner = activity;
    }

    public final void run() {
        owner.removeDialog(Audio616498.GET_TRACK_INFO_DIALOG);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
