/*
 * Stand-in for the e-book engine's application base class: the engine's own start-up is not part of
 * this project; it only hands the application context to the engine's options (ZLibrary).
 */
package org.geometerplus.zlibrary.ui.android.library;

import android.app.Application;

import org.geometerplus.zlibrary.core.library.ZLibrary;

public class ZLAndroidApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ZLibrary.init(this);
	}
}
