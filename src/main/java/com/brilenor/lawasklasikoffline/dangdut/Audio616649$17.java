package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Fills the track fields from the loaded info, then swaps dialog 3 for dialog 2.
 */
final class Audio616649$17 implements TrackInfoListener {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649$17(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio616649.clearTrackInfo(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The views are refreshed before the dialog is prepared and shown, so it opens with the
        // new values.
        Audio616649.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio616649.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
