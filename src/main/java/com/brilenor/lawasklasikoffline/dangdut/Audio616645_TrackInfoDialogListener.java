/*
 * Lookup callback for one item that closes the getting-track-info dialog, clears the task and
 * pending item, copies the item's and lookup's fields into the activity and shows the track info
 * dialog.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616645_TrackInfoDialogListener
  implements TrackInfoListener
{
  final Audio616645 activity;
  final AudioItem item;

  Audio616645_TrackInfoDialogListener(Audio616645 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio616645.DIALOG_GETTINGTRACKINFO);
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // With a null result, only the title and description have content.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is blanked on both paths and never taken from the lookup.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio616645.DIALOG_TRACKINFO);
  }
}
