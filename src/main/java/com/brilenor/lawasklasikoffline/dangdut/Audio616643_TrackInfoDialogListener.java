/*
 * Receives a looked-up TrackInfo and shows it in the activity's track info dialog. It clears the
 * pending lookup fields, then fills the dialog fields from the item and the result.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616643_TrackInfoDialogListener
	implements TrackInfoListener
{
  final Audio616643 activity;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The wait dialog is removed before the track info dialog is shown.
    this.activity.removeDialog(Audio616643.DIALOG_WAIT);
    this.activity.infoLoader = null;
    this.activity.infoItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from a
    // previous item are not shown.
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
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio616643.DIALOG_TRACK_INFO);
  }

  Audio616643_TrackInfoDialogListener(Audio616643 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
}
