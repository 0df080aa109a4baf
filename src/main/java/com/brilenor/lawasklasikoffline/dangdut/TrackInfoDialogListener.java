/*
 * Receives a track-info lookup result, fills the activity's fields from it and shows dialog 2. The
 * item supplies the title and description, and the result supplies artist, album and year.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio616648 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio616648 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result is treated as no metadata, so the three fields are blanked rather than
        // kept from an earlier item.
        if (trackInfo != null) {
          activity.trackInfoArtist = trackInfo.artist;
          activity.trackInfoAlbum = trackInfo.album;
          activity.trackInfoYear = trackInfo.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
			}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
		}
}
