/*
 * Shows the track info dialog for an item using only its own title and description: it closes
 * dialog 3, clears the pending task and item, blanks artist, album, year and shoutcast, then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616649_ShowTrackInfoRunnable implements Runnable {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649_ShowTrackInfoRunnable(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The fields are filled before the dialog is shown, so it never shows the previous track.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
