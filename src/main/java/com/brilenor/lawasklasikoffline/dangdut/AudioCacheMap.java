/*
 * Keeps cache items in a LinkedHashMap in access order, so each get or put moves an item to the
 * most recent end and iteration runs least recently used first. Once a put pushes the size past
 * maxItems, the eldest item is removed and its file deleted. The eviction listener is told only
 * when such a file existed. Methods that read or change the items lock on the instance, and write
 * and read keep the use order through a save and reload.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by track URI, least recently used first. Past maxItems the
 * least recently used item is dropped and its file deleted. Safe to use from several threads.
 */
public class AudioCacheMap {

	public interface EvictionListener {
		void onEvicted(String uri, String filePath, boolean successful);
	}

	/**
	 * With a limit of zero it keeps nothing: any item added is evicted in the same put.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Where the cached files live; AudioCacheService sets it. */
	static String cacheDirectory = "";

	public AudioCache.StatusListener statusListener;
	public EvictionListener evictionListener;
	private final int maxItems;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxItems, EvictionListener evictionListener) {
		this.maxItems = maxItems;
		this.evictionListener = evictionListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxItems)
					return false;
				File file = new File(filePathOf(eldest.getValue()));
				if (file.exists()) {
					boolean deleted = file.delete();
					if (AudioCacheMap.this.evictionListener != null)
						AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), file.getPath(), deleted);
				}
				return true;
			}
		};
	}

	/**
	 * Creates and stores an item on first use, with its derived file name, so callers never get
	 * null here; that put can evict another item.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			item.fileName = fileNameFor(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Joins the hex of the URI's hash, an underscore, and the name URLUtil guesses, such as
	 * song.mp3 for a URL ending that way, so URIs with the same guessed name usually get different
	 * files.
	 */
	private static String fileNameFor(String uri) {
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	private static String filePathOf(CacheItem item) {
		return new File(cacheDirectory, item.fileName).getPath();
	}

	public synchronized void setItemIndex(String uri, int index) {
		item(uri).index = index;
	}

	public synchronized void setItemStateAt(String uri, int index, CacheItem.CacheState state) {
		item(uri).index = index;
		setItemState(uri, state);
	}

	public synchronized void setItemState(String uri, CacheItem.CacheState state) {
		item(uri).state = state;
		if (statusListener != null)
			statusListener.onStatusChanged(uri, state);
	}

	public synchronized void setItemFlag(String uri, boolean flag) {
		item(uri).pinned = flag;
	}

	public synchronized void setTempPath(String uri, String path) {
		item(uri).tempPath = path;
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/** True when the item's file is marked as being in the cache. */
	public synchronized boolean isCached(String uri) {
		// This get also counts as a use and moves the item to the recent end, while hasItem's
		// containsKey does not.
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	public synchronized CacheItem getCacheItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getItemState(String uri) {
		return getCacheItem(uri).state;
	}

	/** The file for a track URI, or for a bare file name in the cache directory. */
	public synchronized String getFilePath(String uriOrFileName) {
		return new File(cacheDirectory, getFileName(uriOrFileName)).getPath();
	}

	public synchronized String getFileName(String uriOrFileName) {
		CacheItem item = items.get(uriOrFileName);
		if (item != null)
			return item.fileName;
		// A string with no slash is taken as a bare file name; any other string is treated as an
		// unknown URI, and its name is derived as for a new item.
		return uriOrFileName.indexOf('/') < 0 ? uriOrFileName : fileNameFor(uriOrFileName);
	}

	public synchronized String getTempPath(String uri) {
		return getFilePath(uri) + ".tmp";
	}

	public String getCacheDirectory() {
		return cacheDirectory;
	}

	/** Copies the other map's items into this one, replacing items with the same URI. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map is copied under its own lock and then added under this lock, so the two
		// locks are never held together. The copied entries share their CacheItem objects, and the
		// putAll can evict this map's oldest items.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	synchronized void write(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				// tempPath is not saved; items go out least recently used first.
				array.put(new JSONObject().put("uri", item.uri).put("state", item.state.name())
						.put("pinned", item.pinned).put("fileName", item.fileName).put("index", item.index));
			}
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; )
			bytes.write(buffer, 0, count);
		// The default size is the limit, so if a file holds more items than that, the first ones
		// read are evicted and their files deleted, with no listener to tell.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try {
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				// item supplies a derived file name that the stored one then replaces. An unknown
				// state name throws IllegalArgumentException, which is reported as IOException.
				CacheItem item = map.item(object.getString("uri"));
				item.state = CacheItem.CacheState.valueOf(object.getString("state"));
				item.pinned = object.getBoolean("pinned");
				item.fileName = object.getString("fileName");
				item.index = object.getInt("index");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
