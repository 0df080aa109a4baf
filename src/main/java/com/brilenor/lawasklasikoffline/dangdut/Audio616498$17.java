package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616498$17 implements com.brilenor.lawasklasikoffline.dangdut.TrackInfoListener {
    final com.brilenor.lawasklasikoffline.dangdut.Audio616498 owner;
    final com.brilenor.lawasklasikoffline.dangdut.AudioItem item;

    Audio616498$17(com.brilenor.lawasklasikoffline.dangdut.Audio616498 activity, com.brilenor.lawasklasikoffline.dangdut.AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    /**
     * Missing info leaves artist, album and year as empty strings, never null. The comment is
     * always cleared.
     */
    public final void onInfoLoaded(com.brilenor.lawasklasikoffline.dangdut.TrackInfo info) {
        owner.removeDialog(3);
        owner.finishTrackInfoLoading();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.updateTrackInfo();
        // Set after updateTrackInfo and before the refresh, so the refreshed dialog sees loaded
        // info.
        owner.trackInfoLoaded = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
