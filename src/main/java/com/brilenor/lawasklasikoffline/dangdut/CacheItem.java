package com.brilenor.lawasklasikoffline.dangdut;

/**
 * One track in the audio cache.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem("");

	public final String uri;
	public CacheState state = CacheState.NONE;
	/** True while the track's file is in the cache. */
	public boolean pinned;
	/** The name of the track's file in the cache directory. */
	public String fileName;
	/** The stored playback position. */
	public int index;
	public String tempPath;

	CacheItem(String uri) {
		this.uri = uri;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
