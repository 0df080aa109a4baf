package com.brilenor.lawasklasikoffline.dangdut;

import android.app.PendingIntent;

/**
 * The audio cache: which tracks are downloaded, their state and stored position, and their files.
 * AudioCacheService implements it; the screens reach it through the service binder.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.CacheState status);
	}

	/** Stores a playback position for the track. */
	void setItemIndex(String uri, int index);

	void setItemStateAt(String uri, int index, CacheItem.CacheState state);

	void setItemState(String uri, CacheItem.CacheState state);

	/** Marks whether the track's file is in the cache. */
	void setItemFlag(String uri, boolean flag);

	boolean downloadAudio(String uri, boolean overwrite, boolean autoplay, PendingIntent callback);

	boolean requestDownload(String uri);

	void cancelDownload(String uri);

	String getCacheDirectory();

	CacheItem getCacheItem(String uri);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	String getFilePath(String uri);

	String getFileName(String uri);

	void switchCache(String filename);
}
