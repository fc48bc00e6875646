// Stand-in for xUtils 2 (com.lidroid.xutils), replacing the library's http.ResponseInfo.
package com.lidroid.xutils.http;

/**
 * The result of a finished request: the body text, or the downloaded file.
 */
public final class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
