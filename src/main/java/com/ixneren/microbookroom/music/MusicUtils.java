/*
 * Formats a duration in seconds with one of two string resources, picked by whether it reaches an
 * hour.
 */
package com.ixneren.microbookroom.music;

import android.content.Context;

import com.ixneren.microbookroom.R;

/**
 * 音频播放相关的工具方法
 */
public class MusicUtils {

	/**
	 * 把秒数转为时间串：不足一小时为“分:秒”（如 05:07），否则为“时:分:秒”（如 1:02:03）。
	 */
	public static String makeTimeString(Context context, long secs) {
		if (secs < 3600) {
			return context.getString(R.string.durationformatshort, secs / 60, secs % 60);
		}
		// Example: 3723 s passes 1, 2 and 3 as hours, minutes and seconds.
		return context.getString(R.string.durationformatlong, secs / 3600, secs / 60 % 60, secs % 60);
	}
}
