/*
 * Every helper goes through the single application object from FBReaderApplication, so views
 * inflated and activities started here use the application context, not an activity's.
 */
package com.ixneren.microbookroom.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import org.geometerplus.android.fbreader.FBReaderApplication;

/**
 * 界面相关的工具类：取得应用的Context、资源，填充布局，启动Activity。
 */
public class UIUtils {

	public static Context getContext() {
		return FBReaderApplication.getApplication();
	}

	public static Resources getResources() {
		return getContext().getResources();
	}

	/**
	 * 填充布局
	 */
	public static View inflate(int resId) {
		return View.inflate(getContext(), resId, null);
	}

	/**
	 * 从应用的Context中启动Activity
	 */
	public static void startActivity(Intent intent) {
		// Starting an activity from a non-activity context needs NEW_TASK; the flag is added to
		// the caller's own intent object.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}
}
