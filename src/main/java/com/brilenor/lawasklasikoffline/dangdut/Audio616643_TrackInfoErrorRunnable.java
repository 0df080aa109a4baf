/*
 * Failure handler for a track info lookup: when run, it shows a long toast with the
 * unable_to_get_track_info message on the Audio616643 activity.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616643_TrackInfoErrorRunnable
	implements Runnable
{
  final Audio616643 activity;

  @Override
  public final void run()
  {
    // Closes the wait dialog before reporting failure.
    this.activity.removeDialog(Audio616643.DIALOG_WAIT);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio616643_TrackInfoErrorRunnable(Audio616643 activity)
  {
    this.activity = activity;
  }
}
