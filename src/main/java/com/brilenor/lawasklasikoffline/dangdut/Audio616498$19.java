package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616498$19 implements Runnable {
    final com.brilenor.lawasklasikoffline.dangdut.Audio616498 owner;

    Audio616498$19(com.brilenor.lawasklasikoffline.dangdut.Audio616498 activity) {
        super();
        owner = activity;
    }

    /**
     * Removes dialog 3 and reports the failure in a long toast; no track dialog is shown.
     */
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
