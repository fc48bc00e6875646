/*
 * Reads the app's own version name through UIUtils' application context, and returns an empty
 * string if the package lookup fails.
 */
package com.ixneren.microbookroom.utils;

import android.content.pm.PackageManager;

/**
 * 应用包信息工具类
 */
public class PackageUtils {

	/**
	 * 获取当前应用的版本名
	 */
	public static String getVersionName() {
		try {
			return UIUtils.getContext().getPackageManager()
					.getPackageInfo(UIUtils.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
