package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Hands a live stream's status to Audio616061's track-info dialog. A stream whose status page
 * cannot be read is remembered, so it is not asked again, and the failure is shown.
 */
public class StreamInfoCallback implements Downloader.ResultListener {

	private final Audio616061 activity;
	private final AudioItem item;

	public StreamInfoCallback(Audio616061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(DownloadResult result) {
		if (result != DownloadResult.empty()) {
			activity.showTrackInfo(item, result);
		} else {
			activity.pendingInfoTask = null;
			activity.pendingItem = null;
			new EmptyTrackRunnable(activity).run();
		}
	}

	@Override
	public void onError(String url, int code) {
		if (code == Downloader.ERROR_UNREACHABLE || code == Downloader.ERROR_NOT_A_STATUS_PAGE) {
			activity.lastBadHtml = url;
		}
	}
}
