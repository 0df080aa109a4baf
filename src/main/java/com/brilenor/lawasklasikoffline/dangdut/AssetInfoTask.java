/*
 * Gives the track info dialog the tags of a bundled file. doInBackground runs a
 * MediaMetadataRetriever over the first descriptor's byte range, and readTags collects title,
 * artist, album and year. onPostExecute then hands the TrackInfo, or null, to the listener.
 */
package com.brilenor.lawasklasikoffline.dangdut;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets in the background, and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	/** The tags the retriever holds, or null when it has none. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all four tags are missing; a file tagged with just a year still yields a
		// TrackInfo with null title, artist and album.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only files[0] is read; try-with-resources closes the descriptor on every path, including
		// a failed read.
		try (AssetFileDescriptor afd = files[0]) {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			// Released in finally so the retriever is freed after both a successful read and a
			// failure.
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
