/*
 * Stand-in for the e-book engine's integer range option (replacing ZLIntegerRangeOption): a named
 * number kept in the application's shared preferences, held between a minimum and a maximum.
 */
package org.geometerplus.zlibrary.core.options;

import android.content.SharedPreferences;

import org.geometerplus.zlibrary.core.library.ZLibrary;

public class ZLIntegerRangeOption {
	public final int MinValue;
	public final int MaxValue;
	private final String myName;
	private final int myDefault;

	public ZLIntegerRangeOption(String name, int min, int max, int defaultValue) {
		myName = name;
		MinValue = min;
		MaxValue = max;
		myDefault = defaultValue;
	}

	public int getValue() {
		SharedPreferences prefs = ZLibrary.Instance().getPreferences();
		return prefs == null ? myDefault : prefs.getInt(myName, myDefault);
	}

	public void setValue(int value) {
		value = Math.max(MinValue, Math.min(MaxValue, value));
		SharedPreferences prefs = ZLibrary.Instance().getPreferences();
		if (prefs != null) {
			prefs.edit().putInt(myName, value).apply();
		}
	}
}
