/*
 * Stand-in for the Umeng social share SDK (com.umeng.socialize), which no registry serves:
 * its log helper, handed on to android.util.Log.
 */
package com.umeng.socialize.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
