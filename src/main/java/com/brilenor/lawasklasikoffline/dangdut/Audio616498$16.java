package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Passes fetched stream metadata on to the owner's track info dialog.
 */
final class Audio616498$16 implements Downloader.ResultListener {
    final com.brilenor.lawasklasikoffline.dangdut.Audio616498 owner;
    final com.brilenor.lawasklasikoffline.dangdut.AudioItem item;

    Audio616498$16(com.brilenor.lawasklasikoffline.dangdut.Audio616498 activity, com.brilenor.lawasklasikoffline.dangdut.AudioItem audioItem) {
        super();
        owner = activity;
        item = audioItem;
    }

    public final void onResult(com.brilenor.lawasklasikoffline.dangdut.DownloadResult metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    public final void onError(String html, int result) {
        // Only for results -3 and -1 is the returned HTML kept in lastBadHtml; other errors are
        // dropped.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = html;
        }
    }
}
