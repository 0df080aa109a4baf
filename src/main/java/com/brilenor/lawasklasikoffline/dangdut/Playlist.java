package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, repeat and shuffle modes, and the resource arrays it was
 * built from. Each screen's four arrays _track_files, _track_titles, _track_descriptions and
 * _track_types describe one track per index; the _track_types words are TYPE_ASSET, TYPE_FILE and
 * TYPE_STREAM.
 */
public class Playlist {

	/** A file in the app's assets, under the playlist's folder. */
	public static final String TYPE_ASSET = "asset";
	/** A remote file (http or https), which can be downloaded to the cache. */
	public static final String TYPE_FILE = "file";
	/** A live stream. */
	public static final String TYPE_STREAM = "stream";

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum LoadPolicy {
		AUTOMATIC
	}

	public enum AdvanceReason {
		/** The user asked for the next track. */
		MANUAL,
		/** The current track played to its end. */
		COMPLETED
	}

	public String id;
	public String title;
	/** The asset folder of the ASSET tracks; null or empty for the assets' root. */
	public String folder;
	/** The class name of the screen that shows this playlist. */
	public String ownerClassName;
	public String[] files = new String[0];
	public String[] titles = new String[0];
	public String[] descriptions = new String[0];
	public String[] trackTypes = new String[0];
	public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<>();
	private int currentIndex = -1;
	/** The shuffled play order: track indexes. */
	private int[] order = new int[0];

	/**
	 * True when the playlist has bundled (asset) tracks: such a playlist goes through its playlist
	 * manager, which keeps it in a file.
	 */
	public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
		Resources res = context.getResources();
		return res.getStringArray(filesRes).length > 0 && Arrays.asList(res.getStringArray(trackTypesRes)).contains(TYPE_ASSET);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item))
				return i;
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** Same playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very list, or one with the same id and the same tracks. */
	public boolean isEqualTo(Playlist other) {
		return other == this || (isSameAs(other) && items.equals(other.items));
	}

	/** Shares this list's play order: the same object. */
	public boolean matches(Playlist other) {
		return other == this;
	}

	/** Makes a new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> rest = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				rest.add(i);
		}
		Collections.shuffle(rest);
		if (currentIndex != -1)
			rest.add(0, currentIndex);
		order = new int[rest.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = rest.get(i);
	}

	private int[] playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (order.length != items.size())
				shuffle();
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++)
			sequence[i] = i;
		return sequence;
	}

	private int positionInOrder(int[] playOrder) {
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == currentIndex)
				return i;
		}
		return -1;
	}

	/** Moves to the track before the current one in the play order, wrapping to the last. */
	public void previous() {
		int[] playOrder = playOrder();
		if (playOrder.length > 0) {
			int position = positionInOrder(playOrder);
			currentIndex = playOrder[(position <= 0 ? playOrder.length : position) - 1];
		}
	}

	/**
	 * Moves to the next track of the play order. A completed track repeats with ONE_TRACK; past
	 * the last track the order starts again, except for a completed track with repeat OFF, which
	 * leaves the index alone and returns false.
	 */
	public boolean advance(AdvanceReason reason) {
		int[] playOrder = playOrder();
		if (playOrder.length == 0)
			return false;
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		int position = positionInOrder(playOrder) + 1;
		if (position >= playOrder.length) {
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = playOrder[position];
		return true;
	}

	private static String at(String[] array, int index) {
		return index < array.length && array[index] != null ? array[index] : "";
	}

	private static String[] concat(String[] first, String[] second) {
		String[] result = Arrays.copyOf(first != null ? first : new String[0], (first != null ? first.length : 0) + second.length);
		System.arraycopy(second, 0, result, result.length - second.length, second.length);
		return result;
	}

	/**
	 * Builds playlists: a screen sets the id, owner and modes, and the tracks come from the four
	 * resource arrays, added to the lists the expander starts from.
	 */
	public static class PlaylistExpander {
		public String playlistId;
		public String title;
		public String ownerClassName;
		public String folder;
		public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String[] files = new String[0];
		public String[] titles = new String[0];
		public String[] descriptions = new String[0];
		public String[] trackTypes = new String[0];
		private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

		/** A screen's builder; fromResources takes the context that reads the arrays. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String playlistId, String title) {
			this.playlistId = playlistId;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
			Resources res = context.getResources();
			return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
		}

		/** Adds the tracks of the four arrays, one per index of files. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (state == PlaylistLoader.State.PENDING)
				state = PlaylistLoader.State.RUNNING;
			int count = this.files != null ? this.files.length : 0;
			this.files = concat(this.files, files);
			this.titles = concat(Arrays.copyOf(this.titles != null ? this.titles : new String[0], count), titles);
			this.descriptions = concat(Arrays.copyOf(this.descriptions != null ? this.descriptions : new String[0], count), descriptions);
			this.trackTypes = concat(Arrays.copyOf(this.trackTypes != null ? this.trackTypes : new String[0], count), trackTypes);
			return this;
		}

		/** The playlist, or null once cancelled. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.folder = folder;
			playlist.loadPolicy = loadPolicy;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String type = at(trackTypes, i);
				playlist.items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
						TYPE_ASSET.equals(type) ? AudioItem.Type.ASSET : TYPE_STREAM.equals(type) ? AudioItem.Type.STREAM : AudioItem.Type.FILE));
			}
			if (isCancelled())
				return null;
			state = PlaylistLoader.State.FINISHED;
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.State.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.State.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.State.PENDING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in a file of the app's files folder. A load opens the file
	 * and takes its time; read then builds the playlist.
	 */
	public static class PlaylistLoader {

		public enum State {
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;
		/** When the loaded file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;
		private String json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(State newState) {
			if (state != State.CANCELLED)
				state = newState;
		}

		public void load(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try (InputStream in = context.openFileInput(filename)) {
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); )
					bytes.write(buffer, 0, count);
				json = bytes.toString("UTF-8");
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}

		public Playlist read(Context context) throws IOException {
			try {
				JSONObject object = new JSONObject(json);
				playlist = new Playlist();
				playlist.id = object.optString("id", null);
				playlist.title = object.optString("title", null);
				playlist.folder = object.optString("folder", null);
				playlist.ownerClassName = object.optString("ownerClassName", null);
				playlist.files = strings(object.getJSONArray("files"));
				playlist.titles = strings(object.getJSONArray("titles"));
				playlist.descriptions = strings(object.getJSONArray("descriptions"));
				playlist.trackTypes = strings(object.getJSONArray("trackTypes"));
				playlist.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
				JSONArray items = object.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(o.getString("title"), o.getString("description"), o.getString("uri"),
							AudioItem.Type.valueOf(o.getString("type")));
					item.album = o.getString("album");
					item.artist = o.getString("artist");
					item.year = o.getString("year");
					playlist.items.add(item);
				}
				JSONArray order = object.getJSONArray("order");
				playlist.order = new int[order.length()];
				for (int i = 0; i < order.length(); i++)
					playlist.order[i] = order.getInt(i);
				playlist.setCurrentIndex(object.getInt("currentIndex"));
				setState(State.FINISHED);
				return playlist;
			} catch (JSONException | RuntimeException e) {
				setState(State.FAILED);
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(State.RUNNING);
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("album", item.album).put("artist", item.artist).put("year", item.year)
							.put("uri", item.uri).put("type", item.type.name()));
				}
				JSONArray order = new JSONArray();
				for (int index : playlist.order)
					order.put(index);
				JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
						.put("files", new JSONArray(Arrays.asList(playlist.files))).put("titles", new JSONArray(Arrays.asList(playlist.titles)))
						.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
						.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)))
						.put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
						.put("items", items).put("order", order).put("currentIndex", playlist.currentIndex);
				out.write(object.toString().getBytes(StandardCharsets.UTF_8));
				setState(State.FINISHED);
			} catch (JSONException e) {
				setState(State.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				setState(State.FAILED);
				throw e;
			}
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] result = new String[array.length()];
			for (int i = 0; i < result.length; i++)
				result[i] = array.getString(i);
			return result;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
