package com.cyrevik.bestadhan;

import android.content.Context;
import android.content.res.Resources;

final class ActivityTitles {
	/**
	 * Title of the page at index of R.array.activity_000_classes (its "<Class>_activity_title"
	 * string); the app name for -1.
	 */
	static String getTitle(Context context, int index) {
		if(index<0) return context.getString(R.string.app_name);
		Resources res = context.getResources();
		String className = res.getStringArray(R.array.activity_000_classes)[index];
		return context.getString(res.getIdentifier(className+"_activity_title", "string", context.getPackageName()));
	}
}
