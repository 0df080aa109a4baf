package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Shows Audio616061's track-info dialog with only the title and description, when the track's file
 * cannot be opened.
 */
public class AssetFailureRunnable implements Runnable {

	private final Audio616061 activity;
	private final AudioItem item;

	public AssetFailureRunnable(Audio616061 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		new FileInfoCallback(activity, item).onTrackInfo(null);
	}
}
