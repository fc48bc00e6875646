// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's http.RequestParams (request headers).
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers sent with a request.
 */
public class RequestParams {

	private final List<String[]> headers = new ArrayList<String[]>();

	/** Adds a header; a header of the same name added before is kept as well. */
	public void addHeader(String name, String value) {
		headers.add(new String[]{name, value});
	}

	/** The headers in the order they were added, each as {name, value}. */
	public List<String[]> getHeaders() {
		return headers;
	}
}
