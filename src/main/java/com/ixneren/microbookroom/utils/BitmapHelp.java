/*
 * Lazily creates one shared BitmapUtils on first call; later calls return it and ignore their
 * context and cover path arguments.
 */
package com.ixneren.microbookroom.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	public static BitmapUtils getBitmapUtils(Context appContext,
			String coverPath) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext, coverPath);
		}
		return bitmapUtils;
	}

}
