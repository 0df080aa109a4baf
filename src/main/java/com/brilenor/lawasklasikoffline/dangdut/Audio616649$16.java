package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Download callbacks for one item; on success, track info is shown from the download result.
 */
final class Audio616649$16 implements Downloader.ResultListener {
    final Audio616649 audio;
    final AudioItem item;
    
    Audio616649$16(final Audio616649 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final DownloadResult result) {
        audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the message; other errors are dropped.
        if (n == -3 || n == -1) {
            audio.lastBadHtml = s;
        }
    }
}
