/*
 * Shows track info for an item using only its own title and description, after clearing the
 * activity's pending lookup fields and blanking the metadata fields.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio616648 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio616648 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Blanking these keeps values from a previously shown item out of the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
