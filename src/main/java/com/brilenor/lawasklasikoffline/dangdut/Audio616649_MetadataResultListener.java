/*
 * Hands the stream status fetched for item to Audio616649's showTrackInfo, and for two of the
 * download errors keeps the stream's URL in lastBadHtml.
 */
package com.brilenor.lawasklasikoffline.dangdut;

final class Audio616649_MetadataResultListener implements Downloader.ResultListener {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649_MetadataResultListener(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        // The item given at construction goes with the result, so the status is shown for the
        // track it was fetched for.
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the stream's URL; other errors are dropped.
        if (code == Downloader.ERROR_NOT_A_STATUS_PAGE || code == Downloader.ERROR_UNREACHABLE) {
            audio.lastBadHtml = url;
        }
    }
}
