/*
 * Takes a file's tags when the read finishes and clears Audio616061's pending request. It then
 * fills the activity's track-info fields from the item and the tags, and opens the track-info
 * dialog.
 */
package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Shows the tags of a file in Audio616061's track-info dialog.
 */
public class FileInfoCallback implements TrackInfoListener {

	private final Audio616061 activity;
	private final AudioItem item;

	public FileInfoCallback(Audio616061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.pendingInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null info or a missing tag becomes an empty string, so the dialog never shows null.
		activity.trackInfoArtist = info != null && info.artist != null ? info.artist : "";
		activity.trackInfoAlbum = info != null && info.album != null ? info.album : "";
		activity.trackInfoYear = info != null && info.year != null ? info.year : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
