/*
 * Opens the track info dialog from the item's own title and description alone. It first drops the
 * wait dialog and any pending lookup on the activity.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616643_ShowTrackInfoRunnable
	implements Runnable
{
  final Audio616643 activity;
  final AudioItem audioItem;

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio616643.DIALOG_WAIT);
    this.activity.infoLoader = null;
    this.activity.infoItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // Blank strings rather than nulls, and they replace any values left from an earlier item.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio616643.DIALOG_TRACK_INFO);
  }

  Audio616643_ShowTrackInfoRunnable(Audio616643 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
}
