/*
 * Reads and writes string values in the private "userinfo" shared-preferences file. A null context
 * leaves sp null, after which saveData does nothing and getData returns "" instead of the default.
 * saveData also skips null values and writes synchronously with commit.
 */
package com.ixneren.microbookroom.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {
    private SharedPreferences sp;

    public SharedPreferenceUtil(Context context) {
        if (context != null) {
            sp = context.getSharedPreferences("userinfo",
                    Context.MODE_PRIVATE);
        }
    }
	public SharedPreferences getSp() {
		return sp;
	}
    /**
     * 保存数据
     */
    public void saveData(String key, String value) {
        if (value != null && sp != null) {
            sp.edit().putString(key, value).commit();
        }
    }

    /**
     * 取到保存的数据
     */
    public String getData(String key, String defaultValue) {
        if (sp != null)
            return sp.getString(key, defaultValue);
        else
            return "";
    }

}
