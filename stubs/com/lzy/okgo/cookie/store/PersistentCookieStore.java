// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's cookie.store.PersistentCookieStore: an okhttp3
// CookieJar kept in the application's SharedPreferences.
package com.lzy.okgo.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.lzy.okgo.OkGo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies the servers set, by host, across starts of the app. Expired cookies are dropped.
 */
public class PersistentCookieStore implements CookieJar {

	private static final String PREFS_NAME = "okgo_cookie";

	private final Map<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();
	private final SharedPreferences prefs;

	public PersistentCookieStore() {
		Context context = OkGo.getContext();
		prefs = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				Object value = entry.getValue();
				if (!(value instanceof Set)) {
					continue;
				}
				HttpUrl url = HttpUrl.parse("http://" + entry.getKey() + "/");
				if (url == null) {
					continue;
				}
				List<Cookie> list = new ArrayList<Cookie>();
				for (Object saved : (Set<?>) value) {
					Cookie cookie = Cookie.parse(url, String.valueOf(saved));
					if (cookie != null) {
						list.add(cookie);
					}
				}
				cookies.put(entry.getKey(), list);
			}
		}
	}

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
		String host = url.host();
		List<Cookie> list = cookies.get(host);
		if (list == null) {
			list = new ArrayList<Cookie>();
			cookies.put(host, list);
		}
		for (Cookie cookie : newCookies) {
			for (Iterator<Cookie> it = list.iterator(); it.hasNext(); ) {
				Cookie old = it.next();
				if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
						&& old.path().equals(cookie.path())) {
					it.remove();
				}
			}
			if (cookie.expiresAt() > System.currentTimeMillis()) {
				list.add(cookie);
			}
		}
		persist(host, list);
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		List<Cookie> result = new ArrayList<Cookie>();
		long now = System.currentTimeMillis();
		for (Map.Entry<String, List<Cookie>> entry : cookies.entrySet()) {
			boolean expired = false;
			for (Iterator<Cookie> it = entry.getValue().iterator(); it.hasNext(); ) {
				Cookie cookie = it.next();
				if (cookie.expiresAt() <= now) {
					it.remove();
					expired = true;
				} else if (cookie.matches(url)) {
					result.add(cookie);
				}
			}
			if (expired) {
				persist(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	private void persist(String host, List<Cookie> list) {
		if (prefs == null) {
			return;
		}
		Set<String> saved = new HashSet<String>();
		for (Cookie cookie : list) {
			if (cookie.persistent()) {
				saved.add(cookie.toString());
			}
		}
		if (saved.isEmpty()) {
			prefs.edit().remove(host).apply();
		} else {
			prefs.edit().putStringSet(host, saved).apply();
		}
	}
}
