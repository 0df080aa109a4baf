package com.brilenor.lawasklasikoffline.dangdut;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its key (an asset path or a URL) and its kind.
 */
public class AudioItem implements Parcelable {

	/** The kind of a track; the words of the _track_types arrays are in Playlist. */
	public enum Type {
		/** A file bundled in the app's assets, under the playlist's folder. */
		ASSET,
		/** A remote file, which the cache can download. */
		FILE,
		/** A live stream. */
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	/** The track's key: the asset path or the URL. */
	public String uri;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	/** A placeholder that matches no real track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		return type == Type.FILE;
	}

	/** True when the shared text should carry the track's URL. */
	public boolean isShareable() {
		return type != Type.ASSET;
	}

	/** True when both are the same track: the same key and kind. */
	public boolean matches(AudioItem other) {
		return other != null && other != EMPTY && this != EMPTY && uri.equals(other.uri) && type == other.type;
	}

	public static boolean matches(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem))
			return false;
		AudioItem item = (AudioItem) other;
		return matches(item) && title.equals(item.title) && description.equals(item.description)
				&& album.equals(item.album) && artist.equals(item.artist) && year.equals(item.year);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString(), description = in.readString();
			String album = in.readString(), artist = in.readString(), year = in.readString();
			AudioItem item = new AudioItem(title, description, in.readString(), Type.valueOf(in.readString()));
			item.album = album;
			item.artist = artist;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
