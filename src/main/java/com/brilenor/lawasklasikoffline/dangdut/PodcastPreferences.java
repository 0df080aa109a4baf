package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;

/**
 * The player settings; the app has one player type.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
