package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio616649$18 implements Runnable {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649$18(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio616649.clearTrackInfo(audio);
        Audio616649.prepareTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The fields are filled before the refresh, so the views never show the previous track.
        Audio616649.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
