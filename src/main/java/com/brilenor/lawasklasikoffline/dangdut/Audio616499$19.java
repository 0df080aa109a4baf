package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616499$19
implements Runnable
{
    final Audio616499 audio;

    Audio616499$19(Audio616499 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast's long length.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
