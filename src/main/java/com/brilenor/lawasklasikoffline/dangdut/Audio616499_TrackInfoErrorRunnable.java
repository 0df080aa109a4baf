/*
 * Runnable that removes dialog 3 on audio and then shows a long toast with the
 * unable_to_get_track_info message for the same context.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616499_TrackInfoErrorRunnable
implements Runnable
{
    final Audio616499 audio;

    Audio616499_TrackInfoErrorRunnable(Audio616499 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
