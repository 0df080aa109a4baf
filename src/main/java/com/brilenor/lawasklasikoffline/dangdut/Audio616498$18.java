package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616498$18 implements Runnable {
    final com.brilenor.lawasklasikoffline.dangdut.Audio616498 owner;
    final com.brilenor.lawasklasikoffline.dangdut.AudioItem item;

    Audio616498$18(com.brilenor.lawasklasikoffline.dangdut.Audio616498 activity, com.brilenor.lawasklasikoffline.dangdut.AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    /**
     * Fallback that shows the dialog with only title and description filled in.
     */
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingMetadata = true;
        owner.showDialog(2);
    }
}
