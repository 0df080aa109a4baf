package com.brilenor.lawasklasikoffline.dangdut;

import android.app.Activity;
import android.content.Context;

/**
 * The app's content: the screens the launcher lists, by position.
 */
public final class ContentHelper {

	private ContentHelper() {
	}

	/** The screen's position in the launcher's list, or -1 when it is not listed. */
	public static int getContentId(Activity activity) {
		String[] classes = activity.getResources().getStringArray(R.array.launcher_classes);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(activity.getClass().getName()))
				return i;
		}
		return -1;
	}

	/** The title of the screen at that position, or the app's name. */
	public static String getContentLabel(Context context, int contentId) {
		String[] titles = context.getResources().getStringArray(R.array.launcher_titles);
		return contentId >= 0 && contentId < titles.length ? titles[contentId] : context.getString(R.string.app_name);
	}
}
