// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's util.LogUtils.
package com.lidroid.xutils.util;

import android.util.Log;

/**
 * Logs with a tag made from the calling class, method and line.
 */
public class LogUtils {

	private LogUtils() {
	}

	private static String generateTag() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// 0 getStackTrace, 1 generateTag, 2 i/e, 3 the caller
		if (trace.length > 3) {
			StackTraceElement caller = trace[3];
			String className = caller.getClassName();
			className = className.substring(className.lastIndexOf('.') + 1);
			return className + "." + caller.getMethodName() + "(L:" + caller.getLineNumber() + ")";
		}
		return "LogUtils";
	}

	public static void i(String content) {
		Log.i(generateTag(), String.valueOf(content));
	}

	public static void e(String content, Throwable tr) {
		Log.e(generateTag(), String.valueOf(content), tr);
	}
}
