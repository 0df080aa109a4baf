package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616645$19
  implements Runnable
{
  final Audio616645 activity;

  Audio616645$19(Audio616645 paramAudio616645)
  {
    this.activity = paramAudio616645;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
