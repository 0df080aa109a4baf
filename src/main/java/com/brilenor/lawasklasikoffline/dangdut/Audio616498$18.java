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
     * Fallback that shows the dialog with only title and URL filled in. Unlike the loaded path,
     * the refresh here runs before the fields are set.
     */
    public final void run() {
        owner.removeDialog(3);
        owner.finishTrackInfoLoading();
        owner.refreshTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        owner.updateTrackInfo();
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}
