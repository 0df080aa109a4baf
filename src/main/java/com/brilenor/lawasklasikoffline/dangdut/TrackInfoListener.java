package com.brilenor.lawasklasikoffline.dangdut;

/**
 * Hears the tags an AssetInfoTask or ChannelInfoTask read, on the main thread; null when none
 * could be read.
 */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
