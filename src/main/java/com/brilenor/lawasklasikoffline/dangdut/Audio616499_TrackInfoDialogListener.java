/*
 * Listener that shows track info for one item in the activity's track-info fields, taking title
 * and description from the item and artist, album and year from the received result.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616499_TrackInfoDialogListener
implements TrackInfoListener
{
	final Audio616499 audio;
	final AudioItem item;

	Audio616499_TrackInfoDialogListener(Audio616499 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio616499.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio616499.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio616499.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
