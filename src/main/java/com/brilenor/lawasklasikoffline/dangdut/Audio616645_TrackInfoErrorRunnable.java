/*
 * Runnable for a failed track info lookup on Audio616645: it removes the getting-track-info dialog
 * and shows a long toast with the unable_to_get_track_info message.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.widget.Toast;

final class Audio616645_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio616645 activity;

  Audio616645_TrackInfoErrorRunnable(Audio616645 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio616645.DIALOG_GETTINGTRACKINFO);
    // The getting-track-info dialog is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
