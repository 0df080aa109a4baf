package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Passes metadata results on to the activity and keeps the URL of only some failures.
 */
final class MetadataResultListener implements Downloader.ResultListener {
    final Audio616648 activity;
    final AudioItem item;

    MetadataResultListener(Audio616648 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
        // Only these two codes keep the stream's URL. Other errors are dropped.
        if ((code == Downloader.ERROR_NOT_A_STATUS_PAGE) || (code == Downloader.ERROR_UNREACHABLE))
          activity.lastBadHtml = url;
	}
}
