package com.cyrevik.bestadhan;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {
	/**
	 * Resource id an attribute of the context's theme points to, 0 when unset.
	 */
	static int resolveThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		if(context.getTheme().resolveAttribute(attr, value, true)) return value.resourceId;
		return 0;
	}

	/**
	 * The context's theme with the given style laid over it.
	 */
	static Resources.Theme createTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	static int getPrimaryTextColor(Resources.Theme theme) {
		return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
	}

	static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
		return getColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	static int getAttributeColor(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int fallback) {
		// A colour state list gives its default colour.
		TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
