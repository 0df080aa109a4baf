/*
 * Receives a track info lookup result for one item: it closes dialog 3, clears the pending task
 * and item, and fills the track info fields of the Audio616649 instance before showing dialog 2.
 * The title and description come from the item; artist, album and year come from the result, or
 * are blank when it is null.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616649_TrackInfoDialogListener implements TrackInfoListener {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649_TrackInfoDialogListener(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are set before the dialog is prepared and shown, so it opens with the new
        // values.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
