package com.brilenor.lawasklasikoffline.dangdut;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme, such as the toolbar theme the screens colour their controls with.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The style a theme attribute refers to, or 0 when the theme sets none. */
	public static int resolveThemeId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style applied over its theme. */
	public static Context themeFor(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/** The theme's primary text colour. */
	public static int colorOf(Context themed) {
		return themeColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, for controls that are off; color when there is none. */
	public static int tint(Context themed, int color) {
		int secondary = themeColor(themed, android.R.attr.textColorSecondary);
		return secondary != 0 ? secondary : color;
	}

	/** A colour attribute of the context's theme. */
	public static int resolveColor(Context context, int attr) {
		return themeColor(context, attr);
	}

	private static int themeColor(Context context, int attr) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, 0);
		} finally {
			array.recycle();
		}
	}
}
