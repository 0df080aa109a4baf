package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

/**
 * Runs when track info cannot be fetched: it closes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
final class Audio616649_TrackInfoErrorRunnable implements Runnable {
    final Audio616649 audio;
    
    Audio616649_TrackInfoErrorRunnable(final Audio616649 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
