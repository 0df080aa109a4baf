package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Passes fetched stream metadata on to the owner's track info dialog.
 */
final class Audio616498_MetadataResultListener implements Downloader.ResultListener {
    final Audio616498 owner;
    final AudioItem item;

    Audio616498_MetadataResultListener(Audio616498 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    public final void onResult(DownloadResult metadata) {
        owner.showTrackInfoDialog(item, metadata);
    }

    public final void onError(String url, int code) {
        // Only for these two codes is the stream's URL kept in lastBadHtml; other errors are
        // dropped.
        if (code == Downloader.ERROR_NOT_A_STATUS_PAGE || code == Downloader.ERROR_UNREACHABLE) {
            owner.lastBadHtml = url;
        }
    }
}
