/*
 * Runnable that fills the activity's track-info fields from a playlist item alone, blanking
 * artist, album, year and shoutcast, then shows dialog 2.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616499_ShowTrackInfoRunnable
implements Runnable
{
	final Audio616499 audio;
	final AudioItem item;

	Audio616499_ShowTrackInfoRunnable(Audio616499 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio616499.resetTrackInfo(audio);
		Audio616499.prepareTrackInfoDialog(audio);
		// Set after resetTrackInfo and prepareTrackInfoDialog, so these values replace whatever
		// those calls left before updateTrackInfoViews reads them.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio616499.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
