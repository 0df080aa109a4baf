/*
 * Handles the end of a track-info lookup: it closes the progress dialog, clears the activity's
 * pending lookup state, copies the result into the activity's fields and shows the track-info
 * dialog.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616498_TrackInfoDialogListener implements TrackInfoListener {
    final Audio616498 owner;
    final AudioItem item;

    Audio616498_TrackInfoDialogListener(Audio616498 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio616498.GET_TRACK_INFO_DIALOG);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, while title and description still
        // come from the item.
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
        owner.showDialog(Audio616498.TRACK_INFO_DIALOG);
    }
}
