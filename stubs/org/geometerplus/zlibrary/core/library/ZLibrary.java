/*
 * Stand-in for the e-book engine's library singleton (replacing ZLibrary): holds the application
 * context the engine's options are stored with, and the screen orientation option.
 */
package org.geometerplus.zlibrary.core.library;

import android.content.Context;
import android.content.SharedPreferences;

import org.geometerplus.zlibrary.core.options.ZLStringOption;

public class ZLibrary {
	public static final String SCREEN_ORIENTATION_SYSTEM = "system";
	public static final String SCREEN_ORIENTATION_PORTRAIT = "portrait";
	public static final String SCREEN_ORIENTATION_LANDSCAPE = "landscape";

	private static ZLibrary ourImplementation;
	private Context myContext;
	private final ZLStringOption myOrientationOption =
			new ZLStringOption("Orientation", SCREEN_ORIENTATION_SYSTEM);

	/**
	 * Built on first call here; the engine's platform subclass registers it instead.
	 */
	public static ZLibrary Instance() {
		if (ourImplementation == null) {
			ourImplementation = new ZLibrary();
		}
		return ourImplementation;
	}

	/** Called by the application at start-up. */
	public static void init(Context context) {
		Instance().myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public SharedPreferences getPreferences() {
		return myContext == null ? null : myContext.getSharedPreferences("engine_options", Context.MODE_PRIVATE);
	}

	public ZLStringOption getOrientationOption() {
		return myOrientationOption;
	}
}
