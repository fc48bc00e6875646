/*
 * Stand-in for the e-book engine's orientation helper (replacing OrientationUtil): turns the
 * engine's orientation option value into the activity's requested orientation.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.geometerplus.zlibrary.core.library.ZLibrary;

public abstract class OrientationUtil {
	public static void setOrientation(Activity activity, String value) {
		int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		if (ZLibrary.SCREEN_ORIENTATION_PORTRAIT.equals(value)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (ZLibrary.SCREEN_ORIENTATION_LANDSCAPE.equals(value)) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		activity.setRequestedOrientation(orientation);
	}
}
