// Stand-in for OkGo 2 (com.lzy.okgo), replacing the library's model.HttpHeaders.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

/**
 * Request headers by name; a name put again replaces its value.
 */
public class HttpHeaders {

	public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		if (key != null && value != null) {
			headersMap.put(key, value);
		}
	}
}
