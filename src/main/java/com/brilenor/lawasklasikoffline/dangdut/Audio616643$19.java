package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616643$19
	implements Runnable
{
  final Audio616643 activity;

  @Override
  public final void run()
  {
    // Closes dialog 3 before reporting failure. Duration 1 is Toast.LENGTH_LONG.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }

  Audio616643$19(Audio616643 activity)
  {
    this.activity = activity;
  }
}
