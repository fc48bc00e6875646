/*
 * Public static fields that any class can read and write as process-wide state; closeBook is the
 * only constant, and fields without an initializer start null.
 */
package com.ixneren.microbookroom;

import android.net.Uri;

import com.ixneren.microbookroom.bean.BookInfo;

public class GloableParams
{
	public static int pre = -1;
	public static String currentBookName = "";
	public static String currentPlayBookID;
	public static int currentPlayChapter = 0;
	public static final String closeBook="com.ixneren.action.closebook";
	public static Uri currentUri;
	public static String tempUrl;
	public static BookInfo musicTempBookInfo;
}
