/*
 * Stand-in for the e-book engine's string option (replacing ZLStringOption): a named value kept in
 * the application's shared preferences.
 */
package org.geometerplus.zlibrary.core.options;

import android.content.SharedPreferences;

import org.geometerplus.zlibrary.core.library.ZLibrary;

public class ZLStringOption {
	private final String myName;
	private final String myDefault;

	public ZLStringOption(String name, String defaultValue) {
		myName = name;
		myDefault = defaultValue;
	}

	public String getValue() {
		SharedPreferences prefs = ZLibrary.Instance().getPreferences();
		return prefs == null ? myDefault : prefs.getString(myName, myDefault);
	}

	public void setValue(String value) {
		SharedPreferences prefs = ZLibrary.Instance().getPreferences();
		if (prefs != null) {
			prefs.edit().putString(myName, value).apply();
		}
	}
}
