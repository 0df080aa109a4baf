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
    public final void onTrackInfo(com.brilenor.lawasklasikoffline.dangdut.TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Set before the dialog is shown, so its preparation sees loaded info.
        owner.showingMetadata = true;
        owner.showDialog(2);
    }
}
