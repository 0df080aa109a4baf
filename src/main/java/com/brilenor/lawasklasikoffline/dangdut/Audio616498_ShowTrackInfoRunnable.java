/*
 * Clears the owner's pending fetch and fills its track info fields from the item alone, then swaps
 * the progress dialog for the track info dialog.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616498_ShowTrackInfoRunnable implements Runnable {
    final Audio616498 owner;
    final AudioItem item;

    Audio616498_ShowTrackInfoRunnable(Audio616498 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Fallback that shows the dialog with only title and description filled in.
     */
    public final void run() {
        owner.removeDialog(Audio616498.GET_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are set to empty strings, so nothing from an
        // earlier track is shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingMetadata = true;
        owner.showDialog(Audio616498.TRACK_INFO_DIALOG);
    }
}
